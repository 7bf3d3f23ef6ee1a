/*
 * Runs periodically through WorkManager to delete expired sensitive-action validation rows. When a
 * user is signed in and any pending change is still queued, it also enqueues AccountSyncWorker.
 * schedule registers the job under one unique name with a 15-minute period, and KEEP leaves an
 * existing schedule untouched on repeat calls. The database and session come from the singleton
 * Hilt component through a nested entry point.
 */
package com.lorrovo.rutinas.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.SessionProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit

class SensitiveActionCleanupWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    /**
     * Lets the worker reach application-scoped singletons via EntryPointAccessors instead of
     * constructor injection.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun database(): RutinaDatabase
        fun session(): SessionProvider
    }

    override suspend fun doWork(): Result =
        try {
            val app = applicationContext
            val dependencies = EntryPointAccessors.fromApplication(app, Dependencies::class.java)
            val database = dependencies.database()
            // The purge runs first and does not depend on anyone being signed in.
            database.sensitiveActionValidationDao().deleteExpired()
            val usuario = dependencies.session().usuarioActual()
            if (usuario != null) {
                // obtenerPendientes is not filtered by entity here, so a pending change of any
                // kind triggers the account sync.
                if (database.cambioPendienteDao().obtenerPendientes().isNotEmpty()) {
                    AccountSyncWorker.enqueue(app)
                }
            }
            Result.success()
        } catch (e: Exception) {
            // Any exception, including one from the purge, asks WorkManager to rerun this period's
            // work with backoff.
            Result.retry()
        }

    companion object {
        private const val WORK_NAME = "sensitive-action-cleanup"

        /**
         * 15 minutes is WorkManager's minimum periodic interval.
         */
        fun schedule(context: Context) {
            val request =
                PeriodicWorkRequestBuilder<SensitiveActionCleanupWorker>(15, TimeUnit.MINUTES)
                    .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }
}

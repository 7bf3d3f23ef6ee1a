/*
 * Runs three backend steps as a network-constrained background job, in a fixed order: clock
 * synchronization, device registration, then execution synchronization. enqueue builds the request
 * and schedules it under a single unique work name. WorkManager later creates the worker, and
 * doWork pulls the three dependencies from the Hilt application entry point. Each step is
 * attempted even when an earlier one fails. Any retriable failure makes the whole run report
 * retry, so all three steps run again on the next attempt.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lorrovo.rutinas.data.backend.NotificationApiException
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class NotificationRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val dependencies = EntryPointAccessors.fromApplication(
            applicationContext,
            NotificationRegistrationDependencies::class.java,
        )
        var shouldRetry = false
        listOf<suspend () -> Unit>(
            { dependencies.clock().synchronize() },
            { dependencies.devices().register() },
            { dependencies.executions().synchronize() },
        ).forEach { operation ->
            try {
                operation()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the worker is not counted as a failure and turned
                // into a retry.
                throw error
            } catch (error: NotificationApiException) {
                // These statuses do not trigger a retry.
                if (error.status !in setOf(400, 401, 403, 409, 413)) shouldRetry = true
            } catch (error: Exception) {
                shouldRetry = true
            }
        }
        return if (shouldRetry) Result.retry() else Result.success()
    }

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(NotificationRegistrationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE chains a new request after one already pending under this name, or
            // starts fresh if that chain failed or was cancelled. Retries back off exponentially
            // from 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "notification-device-registration",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}

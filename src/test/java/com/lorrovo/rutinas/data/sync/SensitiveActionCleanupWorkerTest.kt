/*
 * Checks that the scheduled sensitive-action cleanup deletes validations whose expiresAt has
 * passed and keeps unexpired ones. It saves two PENDING validations through the DAO reached from
 * the worker's Hilt entry point. It then runs the periodic work by its unique name and polls until
 * the expired record is gone.
 */
package com.lorrovo.rutinas.data.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.rutinas.BackgroundWork
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.eventually
import com.lorrovo.rutinas.security.data.SensitiveActionValidationEntity
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

/** The periodic SensitiveActionCleanupWorker that HelpiRutinasApp schedules removes expired validations. */
@RunWith(AndroidJUnit4::class)
class SensitiveActionCleanupWorkerTest {
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    @Test
    fun expiredValidationsAreRemovedAndLiveOnesKept() = runBlocking {
        val validations = EntryPointAccessors.fromApplication(app, SensitiveActionCleanupWorker.Dependencies::class.java)
            .database().sensitiveActionValidationDao()
        val now = System.currentTimeMillis()
        // Both records share a createdAt twenty minutes back, so only expiresAt separates them:
        // one minute in the past against ten minutes ahead.
        fun validation(id: String, expiresAt: Long) = SensitiveActionValidationEntity(
            requestId = id, action = "CHANGE_OWN_PASSWORD", accountId = "u1", actorUid = "u1", status = "PENDING",
            createdAt = now - 20 * 60_000, expiresAt = expiresAt,
        )
        validations.save(validation("caducada", now - 60_000))
        validations.save(validation("vigente", now + 10 * 60_000))

        // Scheduled by HelpiRutinasApp.onCreate.
        BackgroundWork.runPeriodic(app, "sensitive-action-cleanup")

        // Polled because the worker finishes off the test thread; the live record is checked only
        // after this, once a cleanup pass has surely run.
        eventually("the expired validation to be removed") { runBlocking { validations.get("caducada") } == null }
        assertNotNull(validations.get("vigente"))
    }
}

/*
 * Cancels pending sensitive-action validations, either all of them at process start or one
 * actor's. Each pending request id is first cancelled through the email action store, and only
 * then are the local rows marked cancelled.
 */
package com.lorrovo.rutinas.security.data

import com.lorrovo.rutinas.data.local.RutinaDatabase
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SensitiveActionPendingCleanup @Inject constructor(
    private val database: RutinaDatabase,
    private val emailActions: EmailActionStore
) {
    suspend fun cancelOnProcessStart() {
        database.sensitiveActionValidationDao()
            .pendingRequestIds()
            .forEach { requestId ->
                // Failures cancelling a remote action are ignored; the local rows are cancelled anyway.
                runCatching { emailActions.cancel(requestId) }
            }
        // Runs after the remote loop, so the rows are still PENDING while their ids are read and
        // each remote cancel is attempted.
        database.sensitiveActionValidationDao().cancelAllPending()
    }

    suspend fun cancelForActor(actorUid: String) {
        database.sensitiveActionValidationDao()
            .pendingRequestIdsForActor(actorUid)
            .forEach { requestId -> runCatching { emailActions.cancel(requestId) } }
        database.sensitiveActionValidationDao().cancelAllForActor(actorUid)
    }
}

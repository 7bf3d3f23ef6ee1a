/*
 * Satisfies the enqueuer contract by discarding each credential, so nothing is queued.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.security.data.TutorPasswordEntity

object NoOpTutorCredentialChangeEnqueuer : TutorCredentialChangeEnqueuer {
    override suspend fun enqueue(credential: TutorPasswordEntity) = Unit
}

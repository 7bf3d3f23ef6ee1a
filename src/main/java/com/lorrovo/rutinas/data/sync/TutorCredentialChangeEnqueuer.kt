package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.security.data.TutorPasswordEntity

/**
 * Puerto para registrar la intención de sincronizar la credencial del tutor.
 * Lo implementa [TutorCredentialChangeOutbox].
 */
interface TutorCredentialChangeEnqueuer {
    /**
     * Records an intent to sync; it does not send the credential itself.
     */
    suspend fun enqueue(credential: TutorPasswordEntity)
}

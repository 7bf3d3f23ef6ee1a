package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.SessionProvider

/**
 * Accessors a worker uses for session, database and credential key stores.
 */
interface AccountWorkerDependencies {
    fun session(): SessionProvider
    fun database(): RutinaDatabase
    fun credentialKeyStore(): TutorCredentialKeyStore
    fun credentialKeys(): FirebaseTutorCredentialKeyRepository
}

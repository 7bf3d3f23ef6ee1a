/*
 * Declares a Hilt entry point on the singleton component, so code without constructor injection
 * can pull the session provider, database and tutor credential key objects from the application
 * graph.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.SessionProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AccountWorkerDependencies {
    fun session(): SessionProvider
    fun database(): RutinaDatabase
    fun credentialKeyStore(): TutorCredentialKeyStore
    fun credentialKeys(): FirebaseTutorCredentialKeyRepository
}

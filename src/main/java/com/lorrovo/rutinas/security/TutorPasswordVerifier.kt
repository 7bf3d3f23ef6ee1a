/*
 * Thin facade over TutorCredentialStore: set forwards to replace with the current time as
 * updatedAt, and verify exposes the store's internal verify to callers outside the module.
 */
package com.lorrovo.rutinas.security

import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource
import javax.inject.Inject

class TutorPasswordVerifier @Inject constructor(
    private val credentials: TutorCredentialStore,
) {
    suspend fun set(
        accountId: String,
        password: String,
        source: TutorPasswordUpdateSource = TutorPasswordUpdateSource.USUARIO,
    ): Boolean = credentials.replace(accountId, password, source)

    suspend fun verify(accountId: String, password: String): Boolean =
        credentials.verify(accountId, password)
}

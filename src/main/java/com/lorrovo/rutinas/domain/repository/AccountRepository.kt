/*
 * Declares the account operations the app needs from a data layer. It exposes the current account
 * as a stream and provides suspend calls for sign-in, registration, password and photo changes,
 * invitations, tutor actions, logout and deletion. Callers collect account to follow its state and
 * run the other methods from coroutines.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.port.Rol
import kotlinx.coroutines.flow.Flow

interface AccountRepository {
    /**
     * The element type is nullable, so collectors must handle emissions that carry no AccountData.
     */
    val account: Flow<AccountData?>
    suspend fun signIn(email: String, password: String)
    suspend fun register(
        name: String,
        email: String,
        password: String,
        role: Rol,
        tutorPassword: String,
    )
    suspend fun sendPasswordReset(email: String)
    suspend fun logout(allDevices: Boolean)
    suspend fun setPhoto(uri: String)
    suspend fun changeOwnPassword(password: String)
    /**
     * Returns a String for the created invitation; acceptInvitation takes a code String.
     */
    suspend fun createInvitation(assistedEmail: String): String
    suspend fun acceptInvitation(code: String)
    suspend fun recordEmergencyCall()
    suspend fun setAssistedRoutineCreationAllowed(allowed: Boolean)
    suspend fun verifyEmail()
    suspend fun refresh()
    suspend fun revokeTutor()
    /**
     * Unlike the other mutating calls, this one reports its outcome as a Boolean.
     */
    suspend fun deleteAccount(): Boolean
    suspend fun requestTutorChange()
    suspend fun resolveTutorChange(approve: Boolean)
    suspend fun changeTutorPassword(password: String)

    /** Por defecto ignora la cuenta destino y delega en [changeTutorPassword]. */
    suspend fun changeTutorPasswordFor(password: String, targetAccountId: String) {
        changeTutorPassword(password)
    }
}

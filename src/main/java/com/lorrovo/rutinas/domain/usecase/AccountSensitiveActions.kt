/*
 * Runs one sensitive account action by mapping its type to a single repository call and returns
 * whether the effect completed. The operation is consumed only after a true result, and only when
 * an authorization id was passed and an email store was injected. If the repository call throws,
 * nothing is consumed.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.repository.AccountRepository
import com.lorrovo.rutinas.security.SensitiveActionType
import com.lorrovo.rutinas.security.data.EmailActionStore

import javax.inject.Inject

/**
 * Ejecuta acciones críticas de cuenta y, si venían autorizadas por correo,
 * consume la operación al completar su efecto real.
 */
class AccountSensitiveActions @Inject constructor(
    private val repository: AccountRepository,
    private val emailActions: EmailActionStore? = null,
) {
    suspend fun execute(
        action: SensitiveActionType,
        newPassword: String = "",
        authorizationId: String? = null,
        targetAccountId: String? = null,
    ): Boolean = when (action) {
        SensitiveActionType.CHANGE_OWN_PASSWORD -> repository.changeOwnPassword(newPassword).let { true }
        SensitiveActionType.CHANGE_TUTOR_PASSWORD,
        SensitiveActionType.RECOVER_TUTOR_PASSWORD -> {
            // A missing target account throws before the repository runs, so nothing is consumed.
            repository.changeTutorPasswordFor(newPassword, checkNotNull(targetAccountId) { "Falta la cuenta destino." })
            true
        }
        // This is the only branch whose result comes from the repository; a false result leaves
        // the authorization unconsumed.
        SensitiveActionType.DELETE_ACCOUNT -> repository.deleteAccount()
        SensitiveActionType.APPROVE_TUTOR_CHANGE -> repository.resolveTutorChange(true).let { true }
    }.also { completed ->
        if (completed && authorizationId != null) emailActions?.consumeOperation(authorizationId)
    }
}

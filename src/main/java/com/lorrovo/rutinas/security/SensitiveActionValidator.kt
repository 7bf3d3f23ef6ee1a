/*
 * Contract for validating a sensitive action: requestValidation returns a handle, and the other
 * calls take that handle to finish by tutor password or email link, resend the link, or cancel.
 */
package com.lorrovo.rutinas.security

import com.lorrovo.rutinas.domain.port.Rol

interface SensitiveActionValidator {
    suspend fun requestValidation(action: SensitiveActionType, accountId: String, rol: Rol): ValidationHandle
    suspend fun submitTutorPassword(handle: ValidationHandle, password: String): ValidationResult
    suspend fun completeEmailLink(handle: ValidationHandle, link: String): ValidationResult
    suspend fun resendEmailLink(handle: ValidationHandle): EmailResendResult
    suspend fun cancel(handle: ValidationHandle)
}

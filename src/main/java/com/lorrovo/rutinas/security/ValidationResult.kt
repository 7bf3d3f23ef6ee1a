/*
 * Closed set of validation outcomes, where only Failed and Blocked carry data: remaining attempts
 * and an epoch-millisecond block end.
 */
package com.lorrovo.rutinas.security

sealed class ValidationResult {
    data object Success : ValidationResult()
    data class Failed(val remainingAttempts: Int) : ValidationResult()
    data class Blocked(val blockedUntilEpochMs: Long) : ValidationResult()
    data object Expired : ValidationResult()
    data object Cancelled : ValidationResult()
}

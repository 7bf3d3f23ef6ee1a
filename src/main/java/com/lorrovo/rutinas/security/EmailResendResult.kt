/*
 * Resend outcome: sent, or blocked until retryAtEpochMs.
 */
package com.lorrovo.rutinas.security

sealed class EmailResendResult {
    data object Sent : EmailResendResult()
    data class Blocked(val retryAtEpochMs: Long) : EmailResendResult()
}

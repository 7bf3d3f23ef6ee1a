/*
 * Pure yes/no checks for the email-link validation flow: whether a link may be issued, resent or
 * completed, with the current time passed in by the caller.
 */
package com.lorrovo.rutinas.security

import android.net.Uri

object EmailLinkVerifier {
    /**
     * Fifteen minutes: 15 × 60,000 ms = 900,000 ms.
     */
    const val EXPIRATION_MS = 15 * 60_000L
    const val MAX_RESENDS = 3

    fun canIssue(email: String?, emailVerified: Boolean): Boolean =
        emailVerified && !email.isNullOrBlank()

    /**
     * Counts 0, 1 and 2 may resend; the deadline is exclusive, so now equal to expiresAt is
     * refused.
     */
    fun canResend(resendCount: Int, expiresAtEpochMs: Long, cancelled: Boolean, nowEpochMs: Long): Boolean =
        !cancelled && resendCount < MAX_RESENDS && nowEpochMs < expiresAtEpochMs

    fun canComplete(
        value: String, handleId: String, nonce: String, authorizedActorUid: String,
        authenticatedActorUid: String, issuedAtEpochMs: Long, nowEpochMs: Long, used: Boolean, cancelled: Boolean
    ): Boolean = authenticatedActorUid == authorizedActorUid && !used && !cancelled &&
        !isExpired(issuedAtEpochMs, nowEpochMs) && matches(value, handleId, nonce)

    /**
     * Inclusive bound: exactly 900,000 ms after issue already counts as expired.
     */
    fun isExpired(issuedAtEpochMs: Long, nowEpochMs: Long): Boolean =
        nowEpochMs - issuedAtEpochMs >= EXPIRATION_MS

    /**
     * Follows links nested in continueUrl, link or deep_link_id down to depth 4, and each level
     * must be http(s) with a host.
     */
    fun matches(value: String, handleId: String, nonce: String, depth: Int = 0): Boolean {
        if (depth > 4 || handleId.isBlank() || nonce.isBlank()) return false
        val uri = Uri.parse(value)
        if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank()) return false
        if (uri.getQueryParameter("handle") == handleId && uri.getQueryParameter("nonce") == nonce) return true
        return listOf("continueUrl", "link", "deep_link_id").any { key ->
            uri.getQueryParameter(key)?.let { matches(it, handleId, nonce, depth + 1) } == true
        }
    }
}

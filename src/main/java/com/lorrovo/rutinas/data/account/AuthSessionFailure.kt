/*
 * Decides whether an error means the auth session is no longer usable, and whether a native
 * session was started at or before a revocation cutoff.
 */
package com.lorrovo.rutinas.data.account

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.lorrovo.rutinas.domain.repository.AccountSessionExpiredException

fun isInvalidAuthSession(error: Exception, localDemo: Boolean): Boolean {
    if (error is AccountSessionExpiredException || error is FirebaseAuthInvalidUserException) return true
    val firebase = error as? FirebaseAuthException
    // For anything that is not a FirebaseAuthException, errorCode is null, and null is not in the
    // set, so this check falls through.
    if (firebase?.errorCode in setOf("ERROR_INVALID_USER_TOKEN", "ERROR_USER_TOKEN_EXPIRED")) return true
    // Matching on the raw message text is done only in local demo mode.
    return localDemo &&
        error is FirebaseException &&
        error.message?.contains("INVALID_REFRESH_TOKEN") == true
}

// revokedAtMillis is in milliseconds, legacyValidAfter in seconds.
fun isNativeSessionRevoked(authTimeSeconds: Long, revokedAtMillis: Long?, legacyValidAfter: Long?): Boolean =
    when {
        // Equality counts as revoked: an auth time of 100 s becomes 100000 ms, and a cutoff of
        // 100000 ms revokes it.
        revokedAtMillis != null -> authTimeSeconds * 1000 <= revokedAtMillis
        legacyValidAfter != null -> authTimeSeconds <= legacyValidAfter
        else -> false
    }

/*
 * Email-link sign-in for sensitive actions: checking whether a link is a sign-in link, sending
 * one, and signing in or reauthenticating with it, given the uid the account should have.
 */
package com.lorrovo.rutinas.security.data

import com.google.firebase.auth.ActionCodeSettings

interface SensitiveActionAuth {
    fun currentUser(): SensitiveAuthUser?
    fun isSignInWithEmailLink(link: String): Boolean
    suspend fun sendSignInLink(email: String, settings: ActionCodeSettings)
    suspend fun signInWithEmailLink(email: String, link: String, expectedUid: String)
    suspend fun reauthenticateWithEmailLink(email: String, link: String, expectedUid: String)
}

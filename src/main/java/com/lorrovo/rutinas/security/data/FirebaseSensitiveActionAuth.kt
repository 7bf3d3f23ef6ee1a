/*
 * Wraps FirebaseAuth for sensitive actions. It exposes a snapshot of the current user and sends
 * email sign-in links. A link is checked in one of two ways: by reauthenticating the default app's
 * signed-in user, or by signing in on a separate named FirebaseApp and signing out there again.
 * Both ways first confirm that the uid matches the expected one.
 */
package com.lorrovo.rutinas.security.data

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

class FirebaseSensitiveActionAuth @Inject constructor(
    @ApplicationContext private val context: Context,
) : SensitiveActionAuth {
    private val auth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    /**
     * Returns a copy of uid, email and verification state, or null when nobody is signed in.
     */
    override fun currentUser(): SensitiveAuthUser? = auth.currentUser?.let {
        SensitiveAuthUser(it.uid, it.email, it.isEmailVerified)
    }

    override suspend fun sendSignInLink(email: String, settings: ActionCodeSettings) {
        auth.sendSignInLinkToEmail(email, settings).await()
    }

    override fun isSignInWithEmailLink(link: String): Boolean = auth.isSignInWithEmailLink(link)

    override suspend fun reauthenticateWithEmailLink(email: String, link: String, expectedUid: String) {
        // Throws IllegalArgumentException when no user is signed in, or when the signed-in user is
        // not expectedUid. Both checks run before the link is used.
        val current = requireNotNull(auth.currentUser)
        require(current.uid == expectedUid)
        val credential = EmailAuthProvider.getCredentialWithLink(email, link)
        current.reauthenticate(credential).await()
    }

    override suspend fun signInWithEmailLink(email: String, link: String, expectedUid: String) {
        // Signs in on a separate FirebaseApp instance so the default app's session is left as it is.
        val secondary = FirebaseApp.getApps(context).firstOrNull { it.name == SECONDARY_APP_NAME }
            ?: FirebaseApp.initializeApp(context, FirebaseApp.getInstance().options, SECONDARY_APP_NAME)
        // The named app is created on first use with the default app's options, and reused after
        // that.
        val secondaryAuth = FirebaseAuth.getInstance(secondary)
        try {
            val credential = EmailAuthProvider.getCredentialWithLink(email, link)
            val result = secondaryAuth.signInWithCredential(credential).await()
            // A uid mismatch throws here. The finally block still signs the secondary app out.
            require(result.user?.uid == expectedUid)
        } finally {
            secondaryAuth.signOut()
        }
    }

    private companion object {
        const val SECONDARY_APP_NAME = "tutor-validation"
    }
}

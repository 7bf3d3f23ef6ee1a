// Stand-in for FirebaseUser, AuthResult, GetTokenResult, AuthCredential and EmailAuthProvider of Firebase
// Authentication (firebase-auth, not served here), working on the accounts of the FirebaseAuth stand-in. Only the
// members the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.lorrovo.stubs.taskOf
import com.lorrovo.stubs.voidTask

/** The signed-in user as last loaded: email and isEmailVerified change on reload(), as in Firebase. */
class FirebaseUser internal constructor(
    val uid: String,
    email: String?,
    emailVerified: Boolean,
    private var authTime: Long,
) {
    var email: String? = email
        private set
    var isEmailVerified: Boolean = emailVerified
        private set
    private var token: GetTokenResult? = null

    /** The cached token while it has five minutes left, unless [forceRefresh]. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = taskOf {
        synchronized(this) {
            val cached = token
            val expiry = (cached?.claims?.get("exp") as? Long ?: 0L) * 1000
            if (forceRefresh || cached == null || expiry - System.currentTimeMillis() < 300_000) {
                Accounts.issue(uid, authTime).also { token = it }
            } else {
                cached
            }
        }
    }

    fun reload(): Task<Void> = voidTask {
        val account = Accounts.byUid(uid) ?: throw Accounts.userNotFound()
        email = account.email
        isEmailVerified = account.emailVerified
    }

    fun sendEmailVerification(): Task<Void> = voidTask {
        val account = Accounts.byUid(uid) ?: throw Accounts.userNotFound()
        Accounts.send(FirebaseAuth.MODE_VERIFY_EMAIL, account.email, null)
    }

    /** Needs a sign-in or reauthentication of the last five minutes, as in Firebase. */
    fun updatePassword(password: String): Task<Void> = voidTask {
        val account = Accounts.byUid(uid) ?: throw Accounts.userNotFound()
        if (System.currentTimeMillis() / 1000 - authTime > 300) {
            throw FirebaseAuthRecentLoginRequiredException(
                "ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying this request."
            )
        }
        synchronized(Accounts) { account.password = password }
    }

    /** Deletes the account; every instance signed in as it is signed out, as in Firebase. */
    fun delete(): Task<Void> = voidTask {
        Accounts.delete(uid)
        FirebaseAuth.signedOut(uid)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = voidTask {
        if (Accounts.redeemSignInLink(credential).uid != uid) {
            throw FirebaseAuthInvalidUserException(
                "ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."
            )
        }
        authTime = System.currentTimeMillis() / 1000
        token = null
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)

/** An e-mail link credential: the address and the link the user opened. */
class AuthCredential internal constructor(internal val email: String, internal val link: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredentialWithLink(email: String, emailLink: String): AuthCredential = AuthCredential(email, emailLink)
}

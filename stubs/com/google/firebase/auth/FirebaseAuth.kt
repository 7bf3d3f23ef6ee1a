// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not served here): e-mail and
// password accounts kept in this process and shared by every FirebaseApp, ID tokens with claims, e-mail
// verification, sign-in links and password resets "sent" to FirebaseAuth.outbox, where a run or a test opens them
// as a user clicks a link in a mail. Only the members the app calls, plus outbox/openLink/verifyIdToken.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.lorrovo.stubs.taskOf
import com.lorrovo.stubs.voidTask
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        val account = Accounts.find(email) ?: throw Accounts.userNotFound()
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."
            )
        }
        signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        signIn(Accounts.create(email, password))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = taskOf {
        signIn(Accounts.redeemSignInLink(credential))
    }

    fun signOut() {
        currentUser = null
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = voidTask {
        val account = Accounts.find(email) ?: throw Accounts.userNotFound()
        Accounts.send(MODE_RESET_PASSWORD, account.email, null)
    }

    fun sendSignInLinkToEmail(email: String, actionCodeSettings: ActionCodeSettings): Task<Void> = voidTask {
        Accounts.send(MODE_SIGN_IN, Accounts.checkEmail(email), actionCodeSettings.url)
    }

    fun isSignInWithEmailLink(link: String): Boolean =
        linkParameters(link).let { it["mode"] == MODE_SIGN_IN && it["oobCode"] != null }

    private fun signIn(account: Accounts.Account): AuthResult {
        val user = FirebaseUser(account.uid, account.email, account.emailVerified, System.currentTimeMillis() / 1000)
        currentUser = user
        return AuthResult(user)
    }

    /** A mail the stand-in "sent": [mode] is verifyEmail, resetPassword or signIn, [link] what the user clicks. */
    data class SentEmail(val mode: String, val email: String, val link: String)

    companion object {
        const val MODE_VERIFY_EMAIL = "verifyEmail"
        const val MODE_RESET_PASSWORD = "resetPassword"
        const val MODE_SIGN_IN = "signIn"

        private val instances = HashMap<String, FirebaseAuth>()

        /** Every mail sent, oldest first. */
        @JvmStatic
        val outbox: MutableList<SentEmail> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance(FirebaseApp.DEFAULT_APP_NAME)

        /** One instance, with its own signed-in user, per app name; all share the accounts. */
        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = instance(app.name)

        private fun instance(name: String) = synchronized(instances) { instances.getOrPut(name) { FirebaseAuth() } }

        internal fun signedOut(uid: String) = synchronized(instances) {
            instances.values.filter { it.currentUser?.uid == uid }.forEach { it.signOut() }
        }

        /**
         * Opens a link of [outbox] as a user clicking it: a verification link verifies the address; a reset link
         * sets [newPassword]. Sign-in links are redeemed by the app (signInWithCredential, reauthenticate).
         */
        @JvmStatic
        fun openLink(link: String, newPassword: String? = null) = Accounts.open(linkParameters(link), newPassword)

        /** What a server checks of a Bearer ID token: its claims (sub, email, email_verified, auth_time…), or null. */
        @JvmStatic
        fun verifyIdToken(idToken: String): Map<String, Any>? = Accounts.verify(idToken)

        internal fun linkParameters(link: String): Map<String, String> =
            runCatching { URI(link).rawQuery }.getOrNull().orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        internal fun actionLink(mode: String, code: String, continueUrl: String?): String {
            val project = runCatching { FirebaseApp.getInstance().options.projectId }.getOrNull() ?: "localhost"
            return "https://$project.firebaseapp.com/__/auth/action?mode=$mode&oobCode=$code" +
                (continueUrl?.let { "&continueUrl=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        }
    }
}

/** The accounts, codes and tokens of the stand-in, shared by every FirebaseAuth instance. */
internal object Accounts {
    class Account(val uid: String, val email: String, var password: String?, var emailVerified: Boolean = false)
    private class Code(val mode: String, val email: String)
    private class Token(val uid: String, val claims: Map<String, Any>, val expiresAt: Long)

    private val byEmail = HashMap<String, Account>()
    private val codes = HashMap<String, Code>()
    private val tokens = HashMap<String, Token>()

    fun userNotFound() = FirebaseAuthInvalidUserException(
        "ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted."
    )

    fun checkEmail(email: String): String = email.trim().lowercase().also {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
    }

    @Synchronized
    fun find(email: String): Account? = byEmail[email.trim().lowercase()]

    @Synchronized
    fun byUid(uid: String): Account? = byEmail.values.firstOrNull { it.uid == uid }

    @Synchronized
    fun create(email: String, password: String): Account {
        val address = checkEmail(email)
        if (address in byEmail) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
            )
        }
        return Account(UUID.randomUUID().toString().replace("-", "").take(28), address, password)
            .also { byEmail[address] = it }
    }

    @Synchronized
    fun delete(uid: String) {
        byEmail.values.removeAll { it.uid == uid }
    }

    @Synchronized
    fun send(mode: String, email: String, continueUrl: String?) {
        val code = UUID.randomUUID().toString()
        codes[code] = Code(mode, email)
        FirebaseAuth.outbox += FirebaseAuth.SentEmail(mode, email, FirebaseAuth.actionLink(mode, code, continueUrl))
    }

    @Synchronized
    fun open(parameters: Map<String, String>, newPassword: String?) {
        val code = codes[parameters["oobCode"]]
        require(code != null && code.mode == parameters["mode"] && code.mode != FirebaseAuth.MODE_SIGN_IN) {
            "The link is invalid, already used or opened by the app."
        }
        val account = requireNotNull(byEmail[code.email])
        if (code.mode == FirebaseAuth.MODE_VERIFY_EMAIL) account.emailVerified = true
        else account.password = requireNotNull(newPassword) { "A reset link needs the new password." }
        codes.remove(parameters["oobCode"])
    }

    /** Consumes the link's code; an address without an account gets one, and the link verifies it. */
    @Synchronized
    fun redeemSignInLink(credential: AuthCredential): Account {
        val parameters = FirebaseAuth.linkParameters(credential.link)
        val code = codes[parameters["oobCode"]]
        if (code == null || code.mode != FirebaseAuth.MODE_SIGN_IN || parameters["mode"] != FirebaseAuth.MODE_SIGN_IN) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_ACTION_CODE",
                "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."
            )
        }
        if (code.email != credential.email.trim().lowercase()) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_EMAIL", "The email provided does not match the sign-in email address."
            )
        }
        codes.remove(parameters["oobCode"])
        val account = byEmail.getOrPut(code.email) {
            Account(UUID.randomUUID().toString().replace("-", "").take(28), code.email, null)
        }
        account.emailVerified = true
        return account
    }

    /** A new ID token, valid for an hour, with the account's state now. */
    @Synchronized
    fun issue(uid: String, authTime: Long): GetTokenResult {
        val account = byUid(uid) ?: throw userNotFound()
        val now = System.currentTimeMillis() / 1000
        val claims = mapOf<String, Any>(
            "sub" to uid, "user_id" to uid, "email" to account.email, "email_verified" to account.emailVerified,
            "auth_time" to authTime, "iat" to now, "exp" to now + 3600
        )
        val token = "stub-id-token." + UUID.randomUUID()
        tokens[token] = Token(uid, claims, (now + 3600) * 1000)
        return GetTokenResult(token, claims)
    }

    @Synchronized
    fun verify(token: String): Map<String, Any>? =
        tokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() && byUid(it.uid) != null }?.claims
}

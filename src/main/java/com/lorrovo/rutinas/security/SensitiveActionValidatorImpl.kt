/*
 * Gates sensitive account actions behind a second check, either the tutor password or a Firebase
 * email sign-in link sent to a verified address. requestValidation checks the session, role and
 * action. It stores a PENDING record in Room, and for links it also creates an email action entry
 * and sends the link, then keeps a Pending keyed by handle id. submitTutorPassword or
 * completeEmailLink resolve that entry to success, failure, block or expiry, sharing attempt
 * counters keyed by actor and action. resendEmailLink rotates the nonce and cancel discards the
 * entry. Every public method runs under one Mutex, so the map and the check-then-save steps never
 * interleave.
 */
package com.lorrovo.rutinas.security

import android.content.Context
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.security.data.EmailActionStore
import com.lorrovo.rutinas.security.data.SensitiveActionAuth
import com.lorrovo.rutinas.security.data.SensitiveActionValidationEntity
import com.lorrovo.rutinas.security.data.SensitiveAttemptsEntity
import com.lorrovo.rutinas.security.data.TutorProfileStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SensitiveActionValidatorImpl @Inject constructor(
    private val session: SessionProvider,
    private val database: RutinaDatabase,
    private val credentials: TutorCredentialStore,
    private val emailActions: EmailActionStore,
    private val tutorProfiles: TutorProfileStore,
    @ApplicationContext private val context: Context,
    private val clock: EpochClock,
    private val auth: SensitiveActionAuth,
) : SensitiveActionValidator {
    /**
     * In-memory state of one issued validation. The nonce is a var because resendEmailLink
     * replaces it, and the sent link and the email action entry must carry the current value.
     */
    private data class Pending(
        val handle: ValidationHandle,
        val action: SensitiveActionType,
        val actor: String,
        val target: String,
        val tutorUid: String?,
        val email: String?,
        val issuedAt: Long,
        var nonce: String = UUID.randomUUID().toString(),
    )

    /**
     * Keyed by handle id and only touched under lock. It is not persisted, so in a fresh instance
     * every handle resolves through absent().
     */
    private val pending = mutableMapOf<String, Pending>()
    /**
     * Ids passed to cancel(), so absent() can report Cancelled instead of Expired.
     */
    private val cancelled = mutableSetOf<String>()
    private val lock = Mutex()

    override suspend fun requestValidation(
        action: SensitiveActionType,
        accountId: String,
        rol: Rol,
    ): ValidationHandle = lock.withLock {
        /**
         * A missing session throws IllegalArgumentException carrying this message.
         */
        val user = requireNotNull(session.usuarioActual()) { "Iniciá sesión para continuar." }
        /**
         * For a TUTOR changing the tutor password, accountId must equal the session's
         * usuarioACargoUid; in every other case it must equal the session's own uid. The role must
         * also match the session's role.
         */
        require(
            (
                if (action == SensitiveActionType.CHANGE_TUTOR_PASSWORD && rol == Rol.TUTOR) {
                    user.usuarioACargoUid == accountId
                } else {
                    user.uid == accountId
                }
                ) && user.rol == rol,
        ) { "La sesión cambió. Volvé a intentarlo." }
        /**
         * APPROVE_TUTOR_CHANGE is accepted only for the TUTOR role.
         */
        require(action != SensitiveActionType.APPROVE_TUTOR_CHANGE || rol == Rol.TUTOR)
        /**
         * Tutors may request only these four actions; other roles are not limited here.
         */
        require(
            rol != Rol.TUTOR ||
                action in setOf(
                    SensitiveActionType.CHANGE_OWN_PASSWORD,
                    SensitiveActionType.CHANGE_TUTOR_PASSWORD,
                    SensitiveActionType.DELETE_ACCOUNT,
                    SensitiveActionType.APPROVE_TUTOR_CHANGE,
                ),
        )
        /**
         * One pending validation per actor, checked both in memory and in the database. The save
         * below repeats the database check, and a false result is rejected by require(saved).
         */
        require(
            pending.values.none { it.actor == user.uid } &&
                !database.sensitiveActionValidationDao().hasPendingForActor(user.uid),
        ) { "Terminá o cancelá la validación pendiente." }
        /**
         * Recovery needs the session to have a tutorVinculadoUid, whose profile supplies the
         * email.
         */
        val recovery = action == SensitiveActionType.RECOVER_TUTOR_PASSWORD
        if (recovery && user.tutorVinculadoUid == null) throw NoTutorLinkedException()
        /**
         * Tutors and recovery use an email link, and everyone else uses the tutor password. For
         * example, a non-tutor requesting DELETE_ACCOUNT gets TUTOR_PASSWORD, with tutorUid and
         * email both null.
         */
        val emailLink = rol == Rol.TUTOR || recovery
        val tutorUid = when {
            recovery -> user.tutorVinculadoUid
            rol == Rol.TUTOR -> user.uid
            else -> null
        }
        /**
         * A tutor's address comes from the current auth user and must be verified. A recovery
         * address comes from the linked tutor's profile, which must still be a verified TUTOR
         * whose usuarioACargoUid points back at this user.
         */
        val email = when {
            !recovery && !emailLink -> null
            !recovery -> requireNotNull(auth.currentUser())
                .also { require(it.emailVerified) { "Confirmá tu correo antes de continuar." } }
                .email
            else -> {
                val tutor = requireNotNull(tutorProfiles.find(requireNotNull(tutorUid))) {
                    "El vínculo cambió. Actualizá la cuenta."
                }
                require(
                    tutor.rol == Rol.TUTOR && tutor.usuarioACargoUid == user.uid,
                ) { "El vínculo cambió. Actualizá la cuenta." }
                require(tutor.emailVerified) { "El correo del tutor todavía no está verificado." }
                tutor.email
            }
        }
        require(!emailLink || EmailLinkVerifier.canIssue(email, true)) {
            "No hay un correo disponible para verificar."
        }
        /**
         * Uses the same counters that failed() writes, so an active five-minute block also
         * prevents issuing a new validation.
         */
        val attempts = database.tutorPasswordDao().attempts(user.uid, action.name)
        require(attempts == null || attempts.blockedUntil <= clock.now()) {
            "Esperá a que termine el bloqueo de cinco minutos."
        }
        val handle = ValidationHandle(
            UUID.randomUUID().toString(),
            if (emailLink) ValidationHandle.Mechanism.EMAIL_LINK else ValidationHandle.Mechanism.TUTOR_PASSWORD,
        )
        /**
         * issuedAt is shared by the stored record, the Room expiry of issuedAt + EXPIRATION_MS,
         * and the later expiry check in completeEmailLink.
         */
        val item = Pending(handle, action, user.uid, accountId, tutorUid, email, clock.now())
        val saved = database.sensitiveActionValidationDao().saveIfNoPendingForActor(
            SensitiveActionValidationEntity(
                handle.id,
                action.name,
                accountId,
                user.uid,
                "PENDING",
                0,
                0L,
                item.issuedAt,
                item.issuedAt + EmailLinkVerifier.EXPIRATION_MS,
                null,
                null,
                null,
            ),
        )
        require(saved) { "Terminá o cancelá la validación pendiente." }
        /**
         * The email action entry is created with the same nonce that send() puts in the link, so
         * completeLink can match the two later.
         */
        if (emailLink) {
            try {
                emailActions.create(
                    handle.id,
                    action.name,
                    accountId,
                    requireNotNull(tutorUid),
                    requireNotNull(email),
                    item.nonce,
                )
                send(item)
            } catch (error: Throwable) {
                // Roll back the stored validation when the link could not be issued.
                runCatching { emailActions.cancel(handle.id) }
                database.sensitiveActionValidationDao().cancel(handle.id)
                throw error
            }
        }
        /**
         * The entry is added only after every step has succeeded, so a failed issue leaves nothing
         * in memory.
         */
        pending[handle.id] = item
        handle
    }

    /**
     * The link's continue URL carries the handle id and the current nonce, and it is handled
     * inside the app for this package.
     */
    private suspend fun send(item: Pending) {
        val settings = ActionCodeSettings.newBuilder()
            .setUrl(
                "https://app.example/__/auth/links?handle=${item.handle.id}&nonce=${item.nonce}",
            )
            .setHandleCodeInApp(true)
            .setAndroidPackageName(context.packageName, false, null)
            .build()
        auth.sendSignInLink(requireNotNull(item.email), settings)
    }

    /**
     * Returns the entry only if the session user is still the actor, the handle equals the stored
     * one (id and mechanism), and for recovery RecoveryValidationPolicy still allows it. Otherwise
     * it drops the entry, so later calls fall to absent().
     */
    private fun current(handle: ValidationHandle): Pending? {
        val item = pending[handle.id] ?: return null
        val user = session.usuarioActual()
        val recoveryStillLinked = item.action != SensitiveActionType.RECOVER_TUTOR_PASSWORD ||
            RecoveryValidationPolicy.canContinue(
                item.actor,
                user?.uid,
                item.tutorUid,
                user?.tutorVinculadoUid,
            )
        if (user?.uid == item.actor && item.handle == handle && recoveryStillLinked) return item
        pending.remove(handle.id)
        return null
    }

    override suspend fun submitTutorPassword(handle: ValidationHandle, password: String): ValidationResult =
        lock.withLock {
            // A mechanism mismatch throws. An active block is reported before the password is
            // checked, and the password is verified for the target account.
            val item = current(handle) ?: return@withLock absent(handle)
            require(handle.mechanism == ValidationHandle.Mechanism.TUTOR_PASSWORD)
            blocked(item)?.let { return@withLock it }
            if (!credentials.verify(item.target, password)) failed(item) else success(item)
        }

    override suspend fun completeEmailLink(handle: ValidationHandle, link: String): ValidationResult =
        lock.withLock {
            val item = current(handle) ?: return@withLock absent(handle)
            require(handle.mechanism == ValidationHandle.Mechanism.EMAIL_LINK)
            blocked(item)?.let { return@withLock it }
            // Expiry is checked before the link itself, so a late but valid link still ends the
            // validation as Expired.
            if (EmailLinkVerifier.isExpired(item.issuedAt, clock.now())) {
                pending.remove(handle.id)
                database.sensitiveActionValidationDao().markExpired(handle.id)
                return@withLock ValidationResult.Expired
            }
            // A string that is not a sign-in link counts as a failed attempt.
            if (!auth.isSignInWithEmailLink(link)) return@withLock failed(item)
            val ready = try {
                // A tutor acting for itself reauthenticates; in recovery the actor is another
                // user, so the code signs in with the tutor's uid.
                if (item.actor == item.tutorUid) {
                    auth.reauthenticateWithEmailLink(requireNotNull(item.email), link, item.actor)
                } else {
                    val tutorUid = requireNotNull(item.tutorUid)
                    auth.signInWithEmailLink(requireNotNull(item.email), link, tutorUid)
                }
                completeLink(handle, item, link)
            } catch (_: FirebaseAuthException) {
                return@withLock failed(item)
            }
            // If the email action store rejects completion, the validation is treated as expired
            // rather than failed, and removed like an expired one.
            if (!ready) {
                pending.remove(handle.id)
                database.sensitiveActionValidationDao().markExpired(handle.id)
                return@withLock ValidationResult.Expired
            }
            success(item)
        }

    /**
     * Checks the link against the handle id, current nonce, tutor uid and issue time, then returns
     * whether the email action store accepted completion.
     */
    private suspend fun completeLink(handle: ValidationHandle, item: Pending, link: String): Boolean {
        val tutorUid = requireNotNull(item.tutorUid)
        require(
            EmailLinkVerifier.canComplete(
                link,
                handle.id,
                item.nonce,
                tutorUid,
                tutorUid,
                item.issuedAt,
                clock.now(),
                false,
                false,
            ),
        )
        return emailActions.complete(
            FirebaseFirestore.getInstance(),
            handle.id,
            item.action.name,
            tutorUid,
            item.nonce,
            targetAccountId = item.target,
        )
    }

    /**
     * With no live entry, ids recorded by cancel() report Cancelled and everything else reports
     * Expired.
     */
    private fun absent(handle: ValidationHandle): ValidationResult =
        if (handle.id in cancelled) ValidationResult.Cancelled else ValidationResult.Expired

    /**
     * Blocked only while blockedUntil is in the future; the value 0 means not blocked.
     */
    private suspend fun blocked(item: Pending): ValidationResult.Blocked? =
        database.tutorPasswordDao().attempts(item.actor, item.action.name)
            ?.takeIf { it.blockedUntil > clock.now() }?.let { ValidationResult.Blocked(it.blockedUntil) }

    private suspend fun failed(item: Pending): ValidationResult {
        val previous = database.tutorPasswordDao().attempts(item.actor, item.action.name)
        val now = clock.now()
        // A missing row, or a block that has already ended (1..now), restarts the count at 1. A
        // row with blockedUntil 0 keeps counting. For example, 2 earlier failures give 3 and
        // Failed(2), while 4 give 5, a block until now + 300000 ms, and Blocked.
        val attempts = if (previous == null || previous.blockedUntil in 1..now) {
            1
        } else {
            previous.failedAttempts + 1
        }
        val blockedUntil = if (attempts >= 5) now + 5 * 60 * 1000L else 0L
        database.tutorPasswordDao().saveAttempts(
            SensitiveAttemptsEntity(item.actor, item.action.name, attempts, blockedUntil),
        )
        return if (attempts >= 5) ValidationResult.Blocked(blockedUntil) else ValidationResult.Failed(5 - attempts)
    }

    /**
     * The entity built with only actor and action resets the counters before the record is marked
     * successful and the entry dropped.
     */
    private suspend fun success(item: Pending): ValidationResult {
        database.tutorPasswordDao().saveAttempts(
            SensitiveAttemptsEntity(item.actor, item.action.name),
        )
        database.sensitiveActionValidationDao().markSuccess(item.handle.id)
        pending.remove(item.handle.id)
        return ValidationResult.Success
    }

    /**
     * A missing entry throws. If the store's resend returns a value, it is reported as Blocked,
     * with no email sent and the old nonce kept; otherwise the new nonce is adopted before the
     * link is sent.
     */
    override suspend fun resendEmailLink(handle: ValidationHandle): EmailResendResult = lock.withLock {
        val item = requireNotNull(current(handle)) { "La validación venció." }
        require(handle.mechanism == ValidationHandle.Mechanism.EMAIL_LINK)
        require(blocked(item) == null) { "Esperá a que termine el bloqueo." }
        val nonce = UUID.randomUUID().toString()
        emailActions.resend(handle.id, nonce)?.let { EmailResendResult.Blocked(it) } ?: run {
            item.nonce = nonce
            send(item)
            EmailResendResult.Sent
        }
    }

    /**
     * The Room record is cancelled and the id recorded even when no in-memory entry exists. The
     * email action entry is cancelled only when a known entry used EMAIL_LINK.
     */
    override suspend fun cancel(handle: ValidationHandle) {
        lock.withLock {
            val item = pending.remove(handle.id)
            if (item?.handle?.mechanism == ValidationHandle.Mechanism.EMAIL_LINK) {
                emailActions.cancel(handle.id)
            }
            database.sensitiveActionValidationDao().cancel(handle.id)
            cancelled += handle.id
        }
    }
}

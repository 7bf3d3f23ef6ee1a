/*
 * Implements the account repository on top of Firebase Authentication, Firestore and the local
 * Room database, and publishes the signed-in user's state through the session provider. Sign-in,
 * registration, refresh and permission changes all go through loadProfile. It checks for session
 * revocation, reads the user document, the permission and the linked records, merges the names
 * into the local account row, and only then updates the session. The account flow rebuilds
 * AccountData each time the session emits, observing the local row keyed by an owner string.
 * Linking operations end with refresh, so the session picks up what the backend changed.
 */
package com.lorrovo.rutinas.data.account

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Patterns
import androidx.room.withTransaction
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lorrovo.rutinas.data.backend.HelpiBackendClient
import com.lorrovo.rutinas.data.local.CambioPendienteEntity
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration
import com.lorrovo.rutinas.data.sync.AccountSyncWorker
import com.lorrovo.rutinas.data.sync.FirebaseTutorCredentialKeyRepository
import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.domain.repository.AccountRepository
import com.lorrovo.rutinas.domain.repository.AccountSessionExpiredException
import com.lorrovo.rutinas.security.TutorCredentialStore
import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

@Singleton
class AccountRepositoryImpl @Inject constructor(
    private val session: AccountSessionProvider,
    private val database: RutinaDatabase,
    private val credentials: TutorCredentialStore,
    private val invitations: TutorLinkTokenRepository,
    private val nativeInvitations: NativeTutorInvitations,
    private val backend: HelpiBackendClient,
    private val notificationDevices: NotificationDeviceRegistration,
    private val credentialKeys: FirebaseTutorCredentialKeyRepository,
    @ApplicationContext private val context: Context
) : AccountRepository {
    /**
     * Resolved on every access instead of being cached, so each use reads
     * FirebaseAuth.getInstance() again.
     */
    internal val auth get() = FirebaseAuth.getInstance()
    private val firestore get() = FirebaseFirestore.getInstance()

    /**
     * flatMapLatest drops the previous local observation when the session emits. The owner key
     * comes from the emitted session. With a null session the "guest:local" row is observed.
     */
    override val account: Flow<AccountData> = session.changes.flatMapLatest { current ->
        flow<AccountData> { emitAccountFor(this, current) }
    }

    private suspend fun emitAccountFor(collector: FlowCollector<AccountData>, current: UsuarioSesion?) {
        // Signed-in users get "user:<uid>"; every guest shares the single "guest:local" row.
        val key = current?.uid?.let { "user:$it" } ?: "guest:local"
        // A missing row still emits, with empty name and email and false flags.
        collector.emitAll(database.accountLocalDao().observe(key).map { local -> AccountData(key, if (current == null) ModoSesion.INVITADO else ModoSesion.REGISTRADO, current, local?.displayName.orEmpty(), local?.email.orEmpty(), local?.emailVerified == true, local?.linkedName, local?.localPhoto, local?.lastEmergencyCallAt, local?.syncConflict == true) })
    }

    private suspend fun removeAccountData(current: FirebaseUser) {
        // Password row is keyed by uid; everything else by owner().
        database.trustedContactDao().clear(owner()); database.accountLocalDao().remove(owner()); database.tutorPasswordDao().remove(current.uid); database.cambioPendienteDao().removeAccountPending(owner())
    }

    private suspend fun updatePhotoPath(key: String, path: File) {
        // Creates the row if absent; only localPhoto changes.
        database.accountLocalDao().run { save((get(key) ?: AccountLocalEntity(key)).copy(localPhoto = path.path)) }
    }

    // requireCurrentUser is the check local to loadProfile, handed in by the caller
    private suspend fun loadProfileData(key: String, displayName: String, linkedName: String?, uid: String, requireCurrentUser: (String) -> Unit) {
        // Check runs before any write; other fields are kept, and email comes from the current auth
        // user.
        requireCurrentUser(uid); database.accountLocalDao().run { save((get(key) ?: AccountLocalEntity(key)).copy(displayName = displayName, email = auth.currentUser?.email.orEmpty(), emailVerified = auth.currentUser?.isEmailVerified == true, linkedName = linkedName)) }
    }

    /**
     * Key for local account rows: uid "abc" gives "user:abc", and no session gives "guest:local".
     */
    private fun owner() = session.usuarioActual()?.let { "user:${it.uid}" } ?: "guest:local"

    /**
     * Queues an UPSERT for the account entity with a fresh id and the current time, then asks
     * AccountSyncWorker to process the queue.
     */
    private suspend fun enqueueProfile(owner: String, payload: JSONObject) {
        database.cambioPendienteDao().encolar(
            CambioPendienteEntity(
                UUID.randomUUID().toString(),
                EntidadSync.CUENTA,
                owner,
                OperacionSync.UPSERT,
                payload.toString(),
                Instant.now()
            )
        )
        AccountSyncWorker.enqueue(context)
    }

    /**
     * Returns the Firebase user only when its uid matches the session's uid. A mismatch, or a
     * Firebase user with no session, fails require. No Firebase user throws the same exception
     * type.
     */
    private fun user(): FirebaseUser = auth.currentUser
        ?.also {
            require(it.uid == session.usuarioActual()?.uid) {
                "La sesión cambió. Volvé a ingresar."
            }
        }
        ?: throw IllegalArgumentException("Iniciá sesión para continuar.")

    override suspend fun signIn(email: String, password: String) {
        // Only the email is trimmed; the password is passed as typed.
        val result = auth.signInWithEmailAndPassword(email.trim(), password).await()
        val uid = requireNotNull(result.user).uid
        try {
            loadProfile(uid)
        } catch (exception: Exception) {
            // Signs out only if Firebase still holds this uid, and clears the session only if it
            // still points at it, so a newer sign-in is not undone. The original error is always
            // rethrown.
            if (auth.currentUser?.uid == uid) {
                auth.signOut()
                if (session.usuarioActual()?.uid == uid) session.update(null)
            }
            throw exception
        }
    }

    override suspend fun register(
        name: String, email: String, password: String, role: Rol, tutorPassword: String
    ) {
        require(name.isNotBlank()) { "Escribí tu nombre." }
        // The tutor password is checked and stored only for USUARIO accounts. A TUTOR passing an
        // empty tutorPassword is accepted as long as password has six or more characters.
        val supervisoryAccount = role != Rol.USUARIO
        require(password.length >= 6 && (supervisoryAccount || tutorPassword.length >= 6)) {
            "Las contraseñas necesitan al menos seis caracteres."
        }
        val user = requireNotNull(
            auth.createUserWithEmailAndPassword(email.trim(), password).await().user
        )
        val uid = user.uid
        try {
            // The credential is replaced before the Firestore user document is written. The document
            // starts unverified and with both link fields null.
            if (role == Rol.USUARIO) credentials.replace(uid, tutorPassword)
            firestore.collection("usuarios").document(uid).set(
                mapOf(
                    "rol" to role.name,
                    "displayName" to name.trim(),
                    "email" to email.trim(),
                    "emailVerified" to false,
                    "tutorVinculadoUid" to null,
                    "usuarioACargoUid" to null
                )
            ).await()
            loadProfile(uid)
        } catch (exception: Exception) {
            // A registration that fails once the auth account exists deletes that account again,
            // so no account is left without its user document and the e-mail can be used again.
            // The original error is always rethrown.
            runCatching { user.delete().await() }
            if (auth.currentUser?.uid == uid) auth.signOut()
            throw exception
        }
    }

    private suspend fun loadProfile(uid: String) {
        // The uid check is repeated after each await because the Firebase user can change while
        // this coroutine is suspended. A mismatch throws CancellationException, which refresh
        // rethrows untouched.
        requireCurrentUser(uid)
        val token = requireNotNull(auth.currentUser).getIdToken(false).await()
        // Source.SERVER skips the Firestore cache, so a revocation is never missed because of
        // stale data. It also means this step fails when offline.
        val revocation = firestore.collection("session_revocations").document(uid)
            .get(Source.SERVER).await()
        // A token without a numeric auth_time claim fails here before the revocation check runs.
        val authTime = requireNotNull(token.claims["auth_time"] as? Number)
            .toLong()
        if (
            isNativeSessionRevoked(
                authTime,
                revocation.getTimestamp("revokedAt")?.toDate()?.time,
                (revocation.get("validAfter") as? Number)?.toLong()
            )
        ) {
            throw AccountSessionExpiredException(
                IllegalStateException("Firestore session revoked")
            )
        }
        requireCurrentUser(uid)
        val document = firestore.collection("usuarios").document(uid).get().await()
        val roleName = requireNotNull(document.getString("rol"))
        // A missing rol field fails requireNotNull, and an unknown name makes Rol.valueOf throw.
        val role = Rol.valueOf(roleName)
        val managedUid = document.getString("usuarioACargoUid")
        val trustedUid = document.getString("tutorVinculadoUid")
        // For a TUTOR it is the managed user's uid, or null when none is linked. For other roles
        // it is the caller's own uid. It selects whose routine_creation permission is read.
        val permissionOwnerUid = if (role == Rol.TUTOR) managedUid else uid
        // Names the tutor whose write counts. A linked tutor counts as itself, and an assisted
        // user counts its linked tutor. Example: tutorVinculadoUid "t1" with {allowed: true,
        // updatedByUid: "t1"} gives true, while updatedByUid "t0" gives false. With no tutor and
        // no updatedByUid field, both sides are null, so allowed alone decides.
        val currentTutorUid = when {
            role == Rol.TUTOR && managedUid != null -> uid
            role == Rol.TUTOR -> null
            else -> trustedUid
        }
        var routineCreationAllowed = false
        if (permissionOwnerUid != null) {
            val permission = firestore.collection("usuarios").document(permissionOwnerUid)
                .collection("permissions").document("routine_creation").get().await()
            routineCreationAllowed = permission.getBoolean("allowed") == true &&
                    permission.getString("updatedByUid") == currentTutorUid
        }

        val state = UsuarioSesion(
            uid,
            role,
            managedUid,
            trustedUid,
            routineCreationAllowed
        )
        // For an assisted user this is the tutor's uid, and for a tutor it is the assisted user's
        // uid.
        val linkedUid = state.tutorVinculadoUid ?: state.usuarioACargoUid
        val displayName = document.getString("displayName").orEmpty()
        // Publishes the caller's own name to its public identity document before reading the
        // linked account's one.
        ensureLinkedIdentity(uid, displayName)
        val linkedName = linkedUid?.let { linkedAccountUid ->
            firestore.collection("usuarios").document(linkedAccountUid)
                .collection("linked_public").document("identity")
                .get().await().getString("displayName")
        }
        requireCurrentUser(uid)

        val accountOwner = "user:$uid"
        // Read and save run in one Room transaction. A blank remote name keeps the previous local
        // name. A null or blank linked name, whether there is no link or no identity document,
        // keeps the stored linkedName. Email and its verification come from the current auth user.
        database.withTransaction {
            val local = database.accountLocalDao().get(accountOwner)
            database.accountLocalDao().save(
                (local ?: AccountLocalEntity(accountOwner)).copy(
                    displayName = displayName.ifBlank { local?.displayName.orEmpty() },
                    email = auth.currentUser?.email.orEmpty(),
                    emailVerified = auth.currentUser?.isEmailVerified == true,
                    linkedName = linkedName?.ifBlank { local?.linkedName.orEmpty() }
                        ?: local?.linkedName.orEmpty()
                )
            )
        }
        requireCurrentUser(uid)
        // The session is updated only after the local row is saved, so the account flow sees the
        // fresh names together with the new session. Failures from publish are swallowed, and sync
        // is then scheduled.
        session.update(state)
        runCatching { credentialKeys.publish(uid) }
        AccountSyncWorker.schedule(context)
    }

    private fun requireCurrentUser(uid: String) {
        if (auth.currentUser?.uid != uid) {
            throw CancellationException("The account changed while loading its profile")
        }
    }

    private suspend fun ensureLinkedIdentity(uid: String, displayName: String) {
        val reference = firestore.collection("usuarios").document(uid)
            .collection("linked_public").document("identity")
        val snapshot = reference.get().await()
        // Writes only when the stored name differs, so repeated loads do not rewrite an unchanged
        // document.
        if (snapshot.getString("displayName") != displayName) {
            reference.set(mapOf("displayName" to displayName)).await()
        }
    }

    override suspend fun refresh() {
        // Without a session there is nothing to refresh. If Firebase now holds another user, or
        // none, the session is cleared without contacting the server.
        val account = session.usuarioActual() ?: return
        if (auth.currentUser?.uid != account.uid) {
            session.update(null)
            return
        }
        try {
            // Forcing a token refresh and a reload makes a disabled or revoked account fail here,
            // before loadProfile reads anything.
            auth.currentUser!!.getIdToken(true).await()
            auth.currentUser!!.reload().await()
            loadProfile(account.uid)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Whether an error counts as an invalid session is decided by isInvalidAuthSession,
            // which also receives whether the project id equals "demo-helpi". All other errors are
            // rethrown.
            val demoProject = FirebaseApp.getInstance().options.projectId == "demo-helpi"
            if (!isInvalidAuthSession(exception, demoProject)) throw exception
            // Signs out and reports expiry only if neither Firebase nor the session moved to
            // another identity meanwhile. Otherwise refresh returns quietly.
            if (
                auth.currentUser?.uid == account.uid &&
                session.usuarioActual()?.uid == account.uid
            ) {
                auth.signOut()
                session.update(null)
                throw AccountSessionExpiredException(exception)
            }
            return
        }
        // A deletion that deleteAccount deferred is retried here once no execution for this uid is
        // waiting to resume.
        val local = database.accountLocalDao().get(owner())
        if (local?.pendingDeletion == true &&
            database.ejecucionDao()
                .obtenerPendienteDeReanudar(account.uid) == null
        ) {
            deleteAccount()
        }
    }

    override suspend fun sendPasswordReset(email: String) {
        val normalized = email.trim()
        // The address is trimmed before it is validated and sent.
        require(Patterns.EMAIL_ADDRESS.matcher(normalized).matches()) {
            "Escribí un correo válido."
        }
        try {
            auth.sendPasswordResetEmail(normalized).await()
        } catch (_: FirebaseAuthInvalidUserException) {
            // Una dirección sin cuenta no se informa como error.
        }
    }

    override suspend fun verifyEmail() {
        user().sendEmailVerification().await()
    }

    override suspend fun logout(allDevices: Boolean) {
        // Pending validations are cancelled first. With allDevices, user() confirms that Firebase
        // and the session agree before the backend revokes the sessions. A mismatch throws and
        // stops the logout at that point. Otherwise the session is always cleared, even when no
        // Firebase sign-out was needed.
        session.cancelPendingValidations()
        if (allDevices) {
            user()
            backend.call("revokeOwnSessions")
        }
        notificationDevices.unregister()
        if (session.usuarioActual() != null) auth.signOut()
        session.update(null)
    }

    override suspend fun changeOwnPassword(password: String) {
        require(password.length >= 6)
        user().updatePassword(password).await()
    }

    override suspend fun changeTutorPassword(password: String) {
        val account = requireNotNull(session.usuarioActual())
        // Only an assisted account may set its own tutor password. It is stored under its own uid.
        require(account.rol == Rol.USUARIO)
        require(password.length >= 6) {
            "La contraseña necesita al menos seis caracteres."
        }
        credentials.replace(account.uid, password)
    }

    override suspend fun changeTutorPasswordFor(password: String, targetAccountId: String) {
        require(password.length >= 6) {
            "La contraseña necesita al menos seis caracteres."
        }
        val account = requireNotNull(session.usuarioActual())
        // An assisted user may target only itself, and a tutor only its managed user. A tutor with
        // no managed user compares against null and is always rejected.
        val allowed = when (account.rol) {
            Rol.USUARIO -> targetAccountId == account.uid
            Rol.TUTOR -> targetAccountId == account.usuarioACargoUid
        }
        require(allowed) { "La cuenta destino no pertenece al vínculo actual." }
        // The update source records which role made the change.
        credentials.replace(
            targetAccountId,
            password,
            if (account.rol == Rol.TUTOR) {
                TutorPasswordUpdateSource.TUTOR
            } else {
                TutorPasswordUpdateSource.USUARIO
            }
        )
    }

    override suspend fun deleteAccount(): Boolean {
        val user = user()
        // While an execution for this user is waiting to resume, deletion is only flagged and the
        // method returns false. refresh later retries it.
        val running = database.ejecucionDao().obtenerPendienteDeReanudar(user.uid)
        if (running != null) {
            val local = database.accountLocalDao().get(owner()) ?: AccountLocalEntity(owner())
            database.accountLocalDao().save(local.copy(pendingDeletion = true))
            return false
        }
        // The backend deletion runs before any local data is removed. If it fails, local data and
        // the session stay intact.
        backend.call("deleteOwnAccount")
        database.withTransaction {
            database.ejecucionDao().borrarCuenta(user.uid)
            database.rutinaDao().borrarCuenta(user.uid)
            database.cambioPendienteDao().borrarCuenta(user.uid)
            // owner() still resolves to "user:<uid>" here because the session is cleared only
            // after the transaction. clearAccount receives both that key and the guest key.
            database.accountLocalDao().clearAccount(owner(), "guest:local")
        }
        auth.signOut()
        session.update(null)
        return true
    }

    override suspend fun recordEmergencyCall() {
        // Works without a session too, in which case the time is stored in the "guest:local" row.
        val owner = owner()
        database.withTransaction {
            val local = database.accountLocalDao().get(owner)
                ?: AccountLocalEntity(owner)
            database.accountLocalDao().save(
                local.copy(lastEmergencyCallAt = System.currentTimeMillis())
            )
        }
    }

    /**
     * Runs on the IO dispatcher because it copies and decodes a file.
     */
    override suspend fun setPhoto(uri: String): Unit = withContext(Dispatchers.IO) {
        require(session.usuarioActual() != null)
        val owner = owner()
        // A null stream fails here, before any file is created.
        val input = requireNotNull(context.contentResolver.openInputStream(Uri.parse(uri)))
        // A random name per upload means the new copy never overwrites an earlier photo file.
        val copy = File(context.filesDir, "profile-${UUID.randomUUID()}.jpg")
        try {
            input.use { source ->
                copy.outputStream().use { target ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, counted before each
                        // write. The chunk that crosses the limit is never written.
                        require(copied <= 10 * 1024 * 1024) {
                            "Elegí una foto de menos de 10 MB."
                        }
                        target.write(buffer, 0, read)
                    }
                }
            }
            // Decoding only proves the file is a readable image. The bitmap is recycled at once
            // and only the file path is kept.
            val decoded = requireNotNull(BitmapFactory.decodeFile(copy.path)) {
                "No pudimos abrir esa imagen."
            }
            decoded.recycle()
            val replaced = database.withTransaction {
                val local = database.accountLocalDao().get(owner)
                    ?: AccountLocalEntity(owner)
                database.accountLocalDao().save(local.copy(localPhoto = copy.path))
                local.localPhoto
            }
            // The earlier photo's file is deleted once the new path is stored.
            replaced?.let { File(it).delete() }
        } catch (exception: Exception) {
            // Any failure, including the size limit or a failed decode, deletes the partial copy
            // before rethrowing.
            copy.delete()
            throw exception
        }
    }

    override suspend fun createInvitation(assistedEmail: String): String {
        val account = requireNotNull(session.usuarioActual())
        // Only a tutor that has no assisted person yet can invite.
        require(account.rol == Rol.TUTOR && account.usuarioACargoUid == null) {
            "Solo un tutor sin persona asistida puede enviar una invitación."
        }
        val user = user()
        // reload refreshes isEmailVerified, and the forced token refresh makes the server side see
        // the new verification state.
        user.reload().await()
        require(user.isEmailVerified) {
            "Verificá tu correo antes de invitar."
        }
        user.getIdToken(true).await()
        val normalizedAssistedEmail = normalizeGmailAddress(assistedEmail)
        return nativeInvitations.create(normalizedAssistedEmail)
    }

    override suspend fun acceptInvitation(code: String) {
        val account = requireNotNull(session.usuarioActual())
        require(account.rol == Rol.USUARIO && account.tutorVinculadoUid == null) {
            "Solo la persona asistida sin tutor puede aceptar la invitación."
        }
        val user = user()
        user.reload().await()
        require(user.isEmailVerified) {
            "Verificá tu correo antes de aceptar la invitación."
        }
        user.getIdToken(true).await()
        // The code is parsed into a token before the native accept runs. refresh then loads the
        // new link into the session.
        val invitation = invitations.parseInvitation(code)
        nativeInvitations.accept(invitation.token)
        refresh()
    }

    override suspend fun requestTutorChange() {
        val account = requireNotNull(session.usuarioActual())
        require(account.rol == Rol.USUARIO)
        val currentTutor = requireNotNull(account.tutorVinculadoUid)
        // The request document is keyed by the assisted user's uid, so each assisted user has at
        // most one request. A PENDING one blocks a new request, and any other status is
        // overwritten. An exception thrown inside the transaction surfaces from await.
        val reference = firestore.collection("tutor_change_requests")
            .document(account.uid)
        firestore.runTransaction { transaction ->
            if (transaction.get(reference).getString("status") == "PENDING") {
                throw IllegalArgumentException(
                    "Ya hay una solicitud de cambio pendiente."
                )
            }
            transaction.set(
                reference,
                mapOf(
                    "assistedUid" to account.uid,
                    "currentTutorUid" to currentTutor,
                    "status" to "PENDING",
                    "createdAt" to System.currentTimeMillis()
                )
            )
        }.await()
    }

    override suspend fun resolveTutorChange(approve: Boolean) {
        val account = requireNotNull(session.usuarioActual())
        require(account.rol == Rol.TUTOR)
        val assistedUid = requireNotNull(account.usuarioACargoUid)
        // Approval goes through the backend. Rejection is checked in a transaction: the request
        // must still be PENDING and must name the caller as the current tutor.
        if (approve) {
            backend.call(
                "approveTutorChange",
                mapOf("assistedUid" to assistedUid)
            )
        } else {
            val reference = firestore.collection("tutor_change_requests")
                .document(assistedUid)
            firestore.runTransaction { transaction ->
                val snapshot = transaction.get(reference)
                require(
                    snapshot.getString("status") == "PENDING" &&
                            snapshot.getString("currentTutorUid") == account.uid
                )
                transaction.update(reference, "status", "REJECTED")
            }.await()
        }
        refresh()
    }

    override suspend fun revokeTutor() {
        val account = requireNotNull(session.usuarioActual())
        require(account.rol == Rol.USUARIO)
        // The backend removes the link, and refresh then reloads the session without it.
        backend.call("revokeOwnTutor")
        refresh()
    }

    override suspend fun setAssistedRoutineCreationAllowed(allowed: Boolean) {
        val tutor = requireNotNull(session.usuarioActual())
        require(tutor.rol == Rol.TUTOR) {
            "Solo una cuenta de tutor puede cambiar este permiso."
        }
        val assistedUid = requireNotNull(tutor.usuarioACargoUid) {
            "No hay una persona asistida vinculada."
        }
        // updatedByUid is set to this tutor, which is what loadProfile requires before it honours
        // the flag for the assisted user.
        firestore.collection("usuarios").document(assistedUid)
            .collection("permissions").document("routine_creation")
            .set(
                mapOf(
                    "allowed" to allowed,
                    "updatedByUid" to tutor.uid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
        // Reloading the tutor's own profile reads the assisted user's permission document, so the
        // session reflects the new value.
        loadProfile(tutor.uid)
    }
}

/*
 * Plays both sides of the tutor-password hand-off on one emulated device, sharing one database and
 * session. As the USUARIO linked to the tutor, a password is replaced through
 * TutorCredentialStore. Its outbox feeds the unique account-sync work, and the uploaded envelope
 * must name the tutor and have no passwordHash field. Then the local row is deleted and the tutor
 * signs in. The periodic account-sync work must restore a row equal to the original in hash, salt
 * and update time.
 */
package com.lorrovo.rutinas.data.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.BackgroundWork
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.eventually
import com.lorrovo.rutinas.security.TutorCredentialStore
import dagger.hilt.android.EntryPointAccessors
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A USUARIO's new tutor password goes through the outbox to AccountSyncWorker, which sends it sealed
 * to the linked tutor; the tutor's AccountSyncWorker opens and applies it.
 */
@RunWith(AndroidJUnit4::class)
class AccountSyncWorkerTest {
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test. Publishing and opening credentials need an AndroidKeyStore provider,
     * which Robolectric lacks.
     */
    @Before fun setUp() = AndroidKeyStoreFake.install()

    @Test
    fun aTutorPasswordChangeIsSentSealedToTheTutorAndApplied() = runBlocking {
        val auth = FirebaseAuth.getInstance()
        val tutorEmail = "t${UUID.randomUUID()}@example.com"
        val userEmail = "u${UUID.randomUUID()}@example.com"
        // Creating an account signs it in, so after the next line the user is the signed-in
        // account for the first half.
        val tutorUid = auth.createUserWithEmailAndPassword(tutorEmail, "Secreto123!").await().user!!.uid
        val userUid = auth.createUserWithEmailAndPassword(userEmail, "Secreto123!").await().user!!.uid
        // The same Hilt-provided session and database the workers use.
        val dependencies = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java)
        val session = dependencies.session() as AccountSessionProvider
        val database = dependencies.database()
        // The tutor's sign-in published its device key.
        dependencies.credentialKeys().publish(tutorUid)

        // tutorVinculadoUid tells the outbox which account the sealed password goes to.
        session.update(UsuarioSesion(userUid, Rol.USUARIO, tutorVinculadoUid = tutorUid))
        TutorCredentialStore(database, TutorCredentialChangeOutbox(database, session, app)).replace(userUid, "clave-tutor")
        // Kept so the tutor's copy can be compared field by field at the end.
        val local = database.tutorPasswordDao().get(userUid)!!
        // Runs the work the outbox enqueued, which uploads the envelope.
        assertEquals(WorkInfo.State.SUCCEEDED, BackgroundWork.runUnique(app, "account-sync").last().state)

        val envelope = FirebaseFirestore.getInstance().collection("usuarios").document(userUid)
            .collection("tutor_credentials").get().await().documents.single()
        assertEquals(tutorUid, envelope.getString("recipientUid"))
        // The hash must not appear in plain form in the uploaded document.
        assertEquals(null, envelope.getString("passwordHash"))

        // On the tutor's device: no local copy until the envelope is applied.
        database.tutorPasswordDao().remove(userUid)
        auth.signInWithEmailAndPassword(tutorEmail, "Secreto123!").await()
        // The tutor role with usuarioACargoUid tells the worker whose envelopes to fetch and
        // apply.
        session.update(UsuarioSesion(tutorUid, Rol.TUTOR, usuarioACargoUid = userUid))
        // The periodic work has to be enqueued before runPeriodic can execute it.
        AccountSyncWorker.schedule(app)
        BackgroundWork.runPeriodic(app, "account-sync-periodic")

        // The DAO call is wrapped in runBlocking because eventually takes a plain condition
        // lambda.
        eventually("the tutor credential to be applied") { runBlocking { database.tutorPasswordDao().get(userUid) } != null }
        val applied = database.tutorPasswordDao().get(userUid)!!
        // Matching hash, salt and timestamp show the envelope carried the stored values unchanged
        // through sealing and opening.
        assertEquals(local.passwordHash, applied.passwordHash)
        assertEquals(local.passwordSalt, applied.passwordSalt)
        assertEquals(local.updatedAt, applied.updatedAt)
    }
}

/*
 * Tests AccountRepositoryImpl sign-up, logout and sign-in against Firebase Auth and Firestore,
 * using an in-memory RutinaDatabase and collaborators built fresh in setUp. Results are read
 * through AccountSessionProvider.usuarioActual and the account flow, so each test checks both the
 * session and the account data. One test walks through sign-up, logout, a failed sign-in and a
 * successful one. The other makes sign-up fail with Firestore offline and checks that nothing is
 * left behind, so the same address can sign up afterwards.
 */
package com.lorrovo.rutinas.data.account

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.lorrovo.rutinas.data.backend.HelpiBackendClient
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration
import com.lorrovo.rutinas.data.sync.FirebaseTutorCredentialKeyRepository
import com.lorrovo.rutinas.data.sync.TutorCredentialKeyStore
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.security.TutorCredentialStore
import com.lorrovo.rutinas.security.data.EmailActionRepository
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AccountRepositoryImplTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var database: RutinaDatabase
    private lateinit var session: AccountSessionProvider
    private lateinit var accounts: AccountRepositoryImpl

    @Before
    fun setUp() {
        // Firebase may already be set up by an earlier test in the process; it is initialized only
        // when no app exists.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Each test starts signed out, so a user left by an earlier test cannot show up as the
        // session.
        FirebaseAuth.getInstance().signOut()
        // In-memory database, closed in tearDown, so no rows outlive the test.
        database = Room.inMemoryDatabaseBuilder(context, RutinaDatabase::class.java).build()
        session = AccountSessionProvider(context, SensitiveActionPendingCleanup(database, EmailActionRepository()))
        val api = NotificationApiClient()
        accounts = AccountRepositoryImpl(
            session,
            database,
            TutorCredentialStore(database),
            TutorLinkTokenRepository(),
            NativeTutorInvitations(api),
            HelpiBackendClient(),
            NotificationDeviceRegistration(context, session, api),
            FirebaseTutorCredentialKeyRepository(TutorCredentialKeyStore()),
            context,
        )
    }

    @After
    fun tearDown() = database.close()

    @Test
    fun signUpThenSignInRefusingAWrongPassword() = runBlocking {
        val email = "ana-${UUID.randomUUID()}@example.com"
        accounts.register("Ana", email, "secreto1", Rol.USUARIO, "tutor123")
        // The uid is captured right after sign-up, to compare with the session after signing in
        // again.
        val uid = requireNotNull(session.usuarioActual()).uid
        val signedUp = accounts.account.first()
        assertEquals(ModoSesion.REGISTRADO, signedUp.modo)
        assertEquals("Ana", signedUp.displayName)
        assertEquals(email, signedUp.email)

        accounts.logout(false)
        assertNull(session.usuarioActual())
        try {
            // Expected to throw FirebaseAuthInvalidCredentialsException; any other exception fails
            // the test, and a normal return reaches fail.
            accounts.signIn(email, "secreto2")
            fail("a wrong password signed in")
        } catch (_: FirebaseAuthInvalidCredentialsException) {
        }
        // The failed attempt leaves the session empty.
        assertNull(session.usuarioActual())

        // Spaces around the address must not stop the sign-in, and the same uid and role come
        // back.
        accounts.signIn(" $email ", "secreto1")
        assertEquals(UsuarioSesion(uid, Rol.USUARIO), session.usuarioActual())
        // ownerKey is "user:" followed by the uid.
        assertEquals("user:$uid", accounts.account.first().ownerKey)
    }

    @Test
    fun aSignUpThatFailsOfflineLeavesNoAccountSoTheAddressSignsUpLater() = runBlocking {
        val email = "ana-${UUID.randomUUID()}@example.com"
        // With the Firestore network disabled, register is expected to fail with
        // FirebaseFirestoreException.
        FirebaseFirestore.getInstance().disableNetwork().await()
        try {
            accounts.register("Ana", email, "secreto1", Rol.USUARIO, "tutor123")
            fail("signed up offline")
        } catch (_: FirebaseFirestoreException) {
        } finally {
            // Re-enabled in finally, so the retry below runs online even when the expected
            // exception did not happen.
            FirebaseFirestore.getInstance().enableNetwork().await()
        }
        // The failed sign-up must leave neither an Auth user nor a session.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(session.usuarioActual())

        // The same address and password now sign up, showing the failed attempt kept no account
        // for it.
        accounts.register("Ana", email, "secreto1", Rol.USUARIO, "tutor123")
        assertEquals(email, accounts.account.first().email)
    }
}

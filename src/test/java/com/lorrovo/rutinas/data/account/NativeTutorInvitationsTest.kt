/*
 * Tests NativeTutorInvitations end to end against Firebase Auth, Firestore and the stubbed
 * notification API. Two verified accounts are made, a USUARIO and then a TUTOR. Creating an
 * account signs it in, so the tutor is the signed-in account when the invitation is created. The
 * user then signs in and accepts the token parsed from the invitation link. Both profile documents
 * must end up pointing at each other.
 */
package com.lorrovo.rutinas.data.account

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.stubs.NotificationApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NativeTutorInvitationsTest {
    /**
     * A shared Firebase instance, so whichever account signed in last is the one later calls act
     * as.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * The profile collection that the assertions read and verifiedAccount writes.
     */
    private val users = FirebaseFirestore.getInstance().collection("usuarios")

    @Test
    fun anInvitationCreatedByATutorAndAcceptedByTheUserLinksBoth() = runBlocking {
        // The stub API must be running before NotificationApiClient sends its first request.
        NotificationApiServer.start()
        val invitations = NativeTutorInvitations(NotificationApiClient())
        // The random eight-character suffix gives each run its own address, so repeated runs
        // against the same backend do not clash on an existing account.
        val userEmail = "asistida.${UUID.randomUUID().toString().take(8)}@gmail.com"
        val userUid = verifiedAccount(userEmail, "USUARIO")
        val tutorUid = verifiedAccount("tutor.${UUID.randomUUID().toString().take(8)}@gmail.com", "TUTOR")

        // This runs as the tutor, the account created last and so still signed in.
        val link = invitations.create(userEmail)
        auth.signInWithEmailAndPassword(userEmail, PASSWORD).await()
        // parseInvitation pulls the token out of the link, and accept runs as the user who just
        // signed in.
        invitations.accept(TutorLinkTokenRepository().parseInvitation(link).token)

        // The link is checked from both sides: the user's profile names the tutor, and the tutor's
        // profile names the user.
        assertEquals(tutorUid, users.document(userUid).get().await().getString("tutorVinculadoUid"))
        assertEquals(userUid, users.document(tutorUid).get().await().getString("usuarioACargoUid"))
    }

    /** Registers and signs in an account with its profile, and verifies its e-mail as the user's click would. */
    private suspend fun verifiedAccount(email: String, rol: String): String {
        val user = auth.createUserWithEmailAndPassword(email, PASSWORD).await().user!!
        // Both link fields start as null, which the invitation flow is expected to fill in.
        users.document(user.uid)
            .set(mapOf("rol" to rol, "email" to email, "tutorVinculadoUid" to null, "usuarioACargoUid" to null)).await()
        user.sendEmailVerification().await()
        // last picks the most recent verification message sent to this address, in case an earlier
        // one exists.
        FirebaseAuth.openLink(FirebaseAuth.outbox.last { it.email == email }.link)
        // reload refreshes the local user so it sees the verified state that opening the link set.
        user.reload().await()
        // Forcing a new ID token makes later requests carry claims that reflect the verified
        // e-mail.
        user.getIdToken(true).await()
        return user.uid
    }

    private companion object {
        const val PASSWORD = "Secreto123!"
    }
}

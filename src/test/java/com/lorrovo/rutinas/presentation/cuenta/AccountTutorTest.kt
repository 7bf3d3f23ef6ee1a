/*
 * Exercises the tutor link and the sensitive actions of the Cuenta tab on a launched app, mostly
 * through the tap, sees, open, verifiedGmail and linked helpers. Accounts are prepared directly
 * through the account service, and linked() leaves a tutor and a USUARIO joined with the USUARIO
 * signed in. Tests then switch users with signIn and check the session, the view model state or
 * Firestore documents. A sensitive action is tracked as a validation in the view model state: it
 * is set while pending and null once confirmed.
 */
package com.lorrovo.rutinas.presentation.cuenta

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The tutor link and the sensitive actions of the Cuenta tab, from the running app, each with one mistake first. */
@RunWith(AndroidJUnit4::class)
class AccountTutorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = AccountUi(compose)

    /**
     * performTextReplacement replaces any earlier text, so a refused value is overwritten in
     * place; the first matching field is used, and the UI settles for 200 before the next step.
     */
    private fun field(label: String, value: String) {
        val node = hasText(label) and hasSetTextAction()
        ui.until("a field $label") { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performTextReplacement(value)
        ui.settle(200)
    }

    /**
     * Null when the signed-in user has no linked tutor or nobody is signed in.
     */
    private fun linkedTutor() = ui.session.usuarioActual()?.tutorVinculadoUid

    @Test fun tutorInvitesWithAGmailAddressAndTheUserPastesTheLink() {
        val user = ui.verifiedGmail(Rol.USUARIO, "Ana")
        ui.verifiedGmail(Rol.TUTOR, "Tomas")
        ui.launch()
        ui.open("Mi acompañante", "Crear invitación")
        ui.tap("Crear invitación")
        // A non-Gmail address is refused before any invitation is made; only the USUARIO's
        // verified Gmail address then creates one.
        field("Gmail", "ana@example.com")
        ui.tap("Crear")
        ui.sees("Escribí el Gmail de la persona asistida.")
        ui.tap("Crear invitación")
        field("Gmail", user)
        ui.tap("Crear")
        ui.sees("Invitación creada")
        // The link is read from the view model state, as the paste later needs its exact text.
        val link = requireNotNull(ui.vm().state.value.invitation)
        ui.tap("Listo")

        ui.signIn(user)
        ui.tap("Aceptar invitación")
        // dropLast(1) cuts the final character, giving a link that the app must reject as invalid.
        field("Enlace de invitación", link.dropLast(1))
        ui.tap("Aceptar")
        ui.sees("La invitación no es válida.")
        ui.tap("Aceptar invitación")
        field("Enlace de invitación", link)
        ui.tap("Aceptar")
        ui.sees("Revocar vínculo")
        assertNotNull(linkedTutor())
    }

    @Test fun anInvitationLinkOpenedInTheAppWaitsForASignIn() {
        val user = ui.verifiedGmail(Rol.USUARIO, "Ana")
        ui.verifiedGmail(Rol.TUTOR, "Tomas")
        // The invitation is created as the tutor, who then logs out, so the launch with the link
        // starts signed out.
        val link = runBlocking { ui.accounts.createInvitation(user).also { ui.accounts.logout(false) } }
        // An ACTION_VIEW intent carrying the link and aimed at MainActivity, as a tapped link
        // would open the app.
        ui.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), ui.app, MainActivity::class.java))
        ui.sees("Iniciar sesión o crear usuario")
        // The invitation dialog waits for a sign-in: it is absent while signed out and shows once
        // the USUARIO signs in.
        assertFalse(ui.shows("Invitación de tutor"))
        ui.signIn(user)
        ui.sees("Invitación de tutor")
        ui.tap("Confirmar")
        ui.until("the tutor link") { linkedTutor() != null }
    }

    @Test fun userRequestsATutorChangeOnceAndTheTutorRejectsIt() {
        // linked() leaves Ana signed in, so this uid is the USUARIO's and also keys the
        // change-request document read later.
        val (tutor, _) = ui.linked()
        val uid = ui.session.usuarioActual()!!.uid
        ui.launch()
        ui.open("Mi acompañante", "Revocar vínculo")
        ui.tap("Solicitar acceso a datos")
        ui.tap("Confirmar")
        ui.sees("Solicitud enviada al tutor actual.")
        // A second request while the first is pending is refused with its own message.
        ui.tap("Solicitar acceso a datos")
        ui.tap("Confirmar")
        ui.sees("Ya hay una solicitud de cambio pendiente.")

        ui.signIn(tutor)
        ui.tap("Rechazar solicitud")
        ui.sees("Solicitud rechazada. El vínculo se conserva.")
        val request = runBlocking { FirebaseFirestore.getInstance().collection("tutor_change_requests").document(uid).get().await() }
        // The rejected request stays stored with status REJECTED, and the tutor's session still
        // points to the assisted user.
        assertEquals("REJECTED", request.getString("status"))
        assertNotNull(ui.session.usuarioActual()?.usuarioACargoUid)
    }

    @Test fun userRevokesTheTutorAfterCancellingOnce() {
        val (tutor, _) = ui.linked()
        ui.launch()
        ui.open("Mi acompañante", "Revocar vínculo")
        ui.tap("Revocar vínculo")
        ui.tap("Cancelar")
        // The dialog's text must disappear before the link is checked, so cancelling is known to
        // have finished.
        ui.until("the dialog closed") { !ui.shows("Tu tutor dejará de acompañarte en Helpi.") }
        assertNotNull(linkedTutor())
        ui.tap("Revocar vínculo")
        ui.tap("Confirmar")
        // Revoking clears the link on both sides: the user's tutor uid now, and the tutor's
        // usuarioACargoUid after the tutor signs in.
        ui.until("the link revoked") { linkedTutor() == null }
        ui.sees("Aceptar invitación")
        ui.signIn(tutor)
        assertNull(ui.session.usuarioActual()!!.usuarioACargoUid)
    }

    @Test fun tutorTurnsTheNoticesOffAndLocksThemSoTheUserCannotChangeThem() {
        val (tutor, user) = ui.linked()
        val userUid = ui.session.usuarioActual()!!.uid
        ui.signIn(tutor)
        ui.launch()
        ui.open("Voz y avisos", "Control parental")
        ui.clickDescribed("Avisos para la persona asistida")
        // Waiting for busy to clear as well lets the first change finish saving before the lock is
        // toggled.
        ui.until("the notices off") { ui.vm().state.value.let { !it.remoteNotifications.enabled && !it.busy } }
        ui.clickDescribed("Control parental")
        ui.until("the lock on") { ui.vm().state.value.remoteNotifications.parentalLock }

        ui.signIn(user)
        ui.tab()
        // After the user switch, ui.tab() reopens the tab; the section counts as open once the
        // message about the tutor managing the notices shows.
        ui.open("Voz y avisos", "Tu tutor administra estos avisos.")
        // The user's own switch must show as off and disabled, and the user's stored settings
        // document must hold enabled false and parentalLock true.
        compose.onNode(hasContentDescription("Avisos en este dispositivo")).assertIsOff().assertIsNotEnabled()
        val stored = runBlocking {
            FirebaseFirestore.getInstance().collection("usuarios").document(userUid)
                .collection("notification_settings").document("default").get().await()
        }
        assertEquals(false, stored.getBoolean("enabled"))
        assertEquals(true, stored.getBoolean("parentalLock"))
    }

    @Test fun tutorAllowsTheAssistedUserToCreateRoutines() {
        val (tutor, user) = ui.linked()
        ui.signIn(tutor)
        ui.launch()
        ui.open("Mi acompañante", "Permisos de rutinas")
        // onNode requires exactly one toggleable node here, the routine-permission switch of this
        // section.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        ui.sees("La persona asistida ya puede crear y editar rutinas.")
        ui.until("the switch on") { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        ui.signIn(user)
        // The permission reaches the user's session after the user signs in again.
        assertTrue(ui.session.usuarioActual()!!.puedeCrearRutinas)
    }

    @Test fun userChangesTheTutorPasswordAfterAWrongOne() {
        ui.signUp(Rol.USUARIO)
        ui.launch()
        ui.open("Privacidad y acceso", "Eliminar cuenta")
        ui.tap("Cambiar contraseña tutor")
        // "equivocada" is wrong for this account, while tutor123 is its tutor password, as the
        // successful retry below shows.
        field("Contraseña tutor", "equivocada")
        field("Nueva contraseña", "nueva123")
        field("Repetí la nueva contraseña", "nueva123")
        ui.tap("Confirmar")
        // A wrong tutor password uses up one attempt, and the message reports how many remain.
        ui.sees("Quedan 4 intentos.")
        field("Contraseña tutor", "tutor123")
        ui.tap("Confirmar")
        ui.sees("Cambio confirmado.")
        // A confirmed change clears the validation from the state.
        assertNull(ui.vm().state.value.validation)
    }

    /** A verified TUTOR starts "Cambiar contraseña" from the running app and opens the link mailed to it; returns its address. */
    private fun tutorOpensThePasswordChangeLink(): String {
        // For a TUTOR, Cambiar contraseña is continued through a mailed sign-in link, which
        // openMailedLink waits for and opens.
        val email = ui.verifiedGmail(Rol.TUTOR, "Tomas")
        ui.launch()
        ui.open("Privacidad y acceso", "Eliminar cuenta")
        ui.tap("Cambiar contraseña")
        openMailedLink(email)
        return email
    }

    @Test fun tutorChangesItsPasswordByTheMailedLinkAfterAShortOne() {
        val email = tutorOpensThePasswordChangeLink()
        // "abc" is refused while the validation stays open, so the corrected password completes
        // the same validation.
        field("Nueva contraseña", "abc")
        field("Repetí la nueva contraseña", "abc")
        ui.tap("Confirmar")
        ui.sees("La nueva contraseña necesita al menos seis caracteres.")
        assertNotNull(ui.vm().state.value.validation)
        field("Nueva contraseña", "nueva123")
        field("Repetí la nueva contraseña", "nueva123")
        ui.tap("Confirmar")
        ui.until("the change done") { ui.vm().state.value.validation == null }
        // Signing in with the new password proves the change reached the auth service.
        runBlocking { FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "nueva123").await() }
    }

    @Test fun aLinkTheServerNoLongerTakesEndsTheValidationAndANewOneCanStart() {
        tutorOpensThePasswordChangeLink()
        // The pending validation's id also names its document in sensitive_action_validations.
        val handle = requireNotNull(ui.vm().state.value.validation)
        // Cancelled on the server meanwhile, so the store refuses to complete it.
        runBlocking {
            FirebaseFirestore.getInstance().collection("sensitive_action_validations").document(handle.id)
                .update("cancelledAt", Timestamp.now()).await()
        }
        field("Nueva contraseña", "nueva123")
        field("Repetí la nueva contraseña", "nueva123")
        ui.tap("Confirmar")
        // The app ends the validation with this message instead of keeping the refused one open.
        ui.sees("La validación terminó. Volvé a iniciar la acción.")
        ui.tap("Cambiar contraseña")
        // A new start must produce a validation whose id differs from the ended one.
        ui.until("a new validation") { ui.vm().state.value.validation.let { it != null && it.id != handle.id } }
    }

    /** Waits for the sign-in link mailed to [email] and opens it in the app, until the screen's link field holds it. */
    private fun openMailedLink(email: String) {
        // The link field's label is awaited first, so the flow is already at the link step when
        // the mail arrives.
        ui.sees("Enlace del correo")
        ui.until("the mail") { FirebaseAuth.outbox.any { it.email == email && it.mode == FirebaseAuth.MODE_SIGN_IN } }
        // last picks the newest sign-in entry if several were sent to this address.
        val link = FirebaseAuth.outbox.last { it.email == email && it.mode == FirebaseAuth.MODE_SIGN_IN }.link
        // The link reaches the running activity as a new ACTION_VIEW intent, the way a tapped mail
        // link would, and is not typed in.
        ui.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        val linkField = hasText("Enlace del correo") and hasSetTextAction()
        ui.until("the link filled in") {
            // Reads each field's editable text from its semantics; nodes without one count as null
            // and never match.
            compose.onAllNodes(linkField).fetchSemanticsNodes().any { it.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text == link }
        }
    }

    @Test fun linkedUserRecoversTheTutorPasswordByTheLinkMailedToTheTutor() {
        val (tutor, _) = ui.linked()
        ui.launch()
        ui.open("Privacidad y acceso", "Eliminar cuenta")
        ui.tap("Recuperar contraseña")
        // The link is mailed to the tutor's address, although the linked user started the
        // recovery.
        openMailedLink(tutor)
        field("Nueva contraseña", "nueva123")
        field("Repetí la nueva contraseña", "nueva123")
        ui.tap("Confirmar")
        ui.sees("Cambio confirmado.")
    }

    /**
     * Deletion passes its confirmation and the tutor-password check, then is refused with the
     * security message, and the user stays signed in.
     */
    @Test fun deletingTheAccountIsValidatedButNotAvailableInThisVersion() {
        ui.signUp(Rol.USUARIO)
        ui.launch()
        ui.open("Privacidad y acceso", "Eliminar cuenta")
        ui.tap("Eliminar cuenta")
        ui.tap("Cancelar")
        ui.tap("Eliminar cuenta")
        ui.tap("Confirmar")
        field("Contraseña tutor", "tutor123")
        ui.tap("Confirmar")
        ui.sees("Esta acción todavía no cuenta con la verificación de seguridad necesaria.")
        assertNotNull(ui.session.usuarioActual())
    }
}

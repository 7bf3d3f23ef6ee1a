/*
 * Exercises the Cuenta tab's account jobs through AccountUi on a launched app. Most tests first
 * enter one invalid value and wait for the refusal message, then correct it. They then poll the
 * session, the view model state, the preference store, the local database or the outbox of mailed
 * links until the result shows. Tests that need an account call signUp before launch, so the
 * screen opens with that session.
 */
package com.lorrovo.rutinas.presentation.cuenta

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.rutinas.domain.port.Rol
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.UUID
import kotlinx.coroutines.runBlocking
import android.Manifest
import android.content.Intent
import com.lorrovo.rutinas.domain.model.TrustedContact
import android.content.pm.PackageManager
import android.os.Vibrator
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import kotlinx.coroutines.flow.first
import org.robolectric.Shadows.shadowOf
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.tasks.await

/** The account jobs of the Cuenta tab, each from the running app, each with one mistake the code refuses first. */
@RunWith(AndroidJUnit4::class)
class AccountScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = AccountUi(compose)

    /**
     * The form enforces the six-character minimum before creating anything: "abc" brings up the
     * message, and "secreto1" then passes on the same form.
     */
    @Test fun signUpAsUsuarioRefusesAShortPasswordFirst() {
        ui.launch()
        ui.click("Iniciar sesión o crear usuario")
        ui.click("Crear una cuenta")
        ui.type("Nombre", "Lucía")
        ui.type("Correo", "lucia-${UUID.randomUUID()}@example.com")
        ui.type("Contraseña", "abc")
        ui.type("Clave de seguridad", "tutor123")
        ui.click("Crear cuenta")
        ui.await("La contraseña necesita al menos 6 caracteres.")
        ui.type("Contraseña", "secreto1")
        ui.click("Crear cuenta")
        // Polled because sign-up completes asynchronously; since no role was clicked, the
        // resulting role shows USUARIO is what this form creates by default.
        ui.until("signed up") { ui.session.usuarioActual() != null }
        assertEquals(Rol.USUARIO, ui.session.usuarioActual()?.rol)
    }

    @Test fun signUpAsTutorRefusesABadEmailFirst() {
        ui.launch()
        ui.click("Iniciar sesión o crear usuario")
        ui.click("Crear una cuenta")
        ui.type("Nombre", "Ana")
        // "ana@" has no domain part, so the email check refuses it; the corrected address keeps
        // the Tutor choice made before the refusal.
        ui.type("Correo", "ana@")
        ui.type("Contraseña", "secreto1")
        ui.click("Tutor")
        ui.click("Crear cuenta")
        ui.await("Escribí un correo válido.")
        ui.type("Correo", "ana-${UUID.randomUUID()}@example.com")
        ui.click("Crear cuenta")
        ui.until("signed up") { ui.session.usuarioActual() != null }
        assertEquals(Rol.TUTOR, ui.session.usuarioActual()?.rol)
    }

    @Test fun signInRefusesAWrongPasswordFirst() {
        // signUp returns the address it used, and logout(false) leaves the device signed out
        // before launch, so the login form shows.
        val email = ui.signUp()
        runBlocking { ui.accounts.logout(false) }
        ui.launch()
        ui.click("Iniciar sesión o crear usuario")
        ui.type("Correo", email)
        ui.type("Contraseña", "otra-clave")
        ui.click("Ingresar")
        ui.await("El correo o la contraseña son incorrectos.")
        ui.type("Contraseña", "secreto1")
        ui.click("Ingresar")
        ui.until("signed in") { ui.session.usuarioActual() != null }
    }

    @Test fun signOutIsCancelledOnceThenConfirmed() {
        ui.signUp()
        ui.launch()
        ui.click("Salir de este dispositivo")
        // Cancelling must leave the session untouched; only the second, confirmed attempt signs
        // out.
        ui.click("Cancelar")
        assertTrue(ui.session.usuarioActual() != null)
        ui.click("Salir de este dispositivo")
        ui.click("Confirmar")
        ui.until("signed out") { ui.session.usuarioActual() == null }
    }

    @Test fun signOutEverywhereFromPrivacy() {
        ui.signUp()
        ui.launch()
        ui.click("Privacidad y acceso")
        // This path signs out through Borrar datos del dispositivo in Privacidad y acceso after a
        // single confirmation.
        ui.click("Borrar datos del dispositivo")
        ui.click("Confirmar")
        ui.until("signed out") { ui.session.usuarioActual() == null }
    }

    @Test fun passwordResetRefusesABadEmailFirst() {
        val email = ui.signUp()
        runBlocking { ui.accounts.logout(false) }
        ui.launch()
        ui.click("Iniciar sesión o crear usuario")
        // Reset also validates the address locally first; the valid one must then put a
        // MODE_RESET_PASSWORD entry for that exact address in the outbox.
        ui.type("Correo", "lucia@")
        ui.click("Olvidé mi contraseña")
        ui.await("Escribí un correo válido.")
        ui.type("Correo", email)
        ui.click("Olvidé mi contraseña")
        // Matched as a substring, since the confirmation text holds more than this phrase.
        ui.await("recibirás un enlace", substring = true)
        assertTrue(FirebaseAuth.outbox.any { it.email == email && it.mode == FirebaseAuth.MODE_RESET_PASSWORD })
    }

    @Test fun emailVerificationByTheMailedLink() {
        val email = ui.signUp()
        ui.launch()
        ui.click("Privacidad y acceso")
        ui.await("Correo no verificado")
        ui.click("Enviar verificación")
        ui.until("mail") { FirebaseAuth.outbox.any { it.email == email && it.mode == FirebaseAuth.MODE_VERIFY_EMAIL } }
        // The newest verification entry for this address is opened; ui.tab() then reopens the
        // section so it shows the changed status.
        FirebaseAuth.openLink(FirebaseAuth.outbox.last { it.email == email && it.mode == FirebaseAuth.MODE_VERIFY_EMAIL }.link)
        ui.tab()
        ui.click("Privacidad y acceso")
        ui.await("Correo verificado")
    }

    @Test fun generalPreferencesAreStoredFromTheScreen() {
        // The shadows report audio output and a vibrator, so the device has both before the screen
        // reads its hardware flags.
        shadowOf(ui.app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        shadowOf(ui.app.getSystemService(Vibrator::class.java)).setHasVibrator(true)
        val store = GeneralPreferencesDataStore(ui.app)
        ui.launch()
        val before = ui.vm().state.value.preferences // as the screen shows them (the app's own hardware flags)
        ui.click("Lectura y apariencia")
        ui.click("Tema oscuro")
        // Each choice is the opposite of the starting value, so the test holds from any stored
        // start: a BLACK background switches to Blanco, anything else to Oscuro.
        ui.click(if (before.pictogramBackground == GeneralPreferences.PictogramBackground.BLACK) "Blanco" else "Oscuro")
        ui.click("Bajo estímulo")
        // 1.2f is treated as the large reading scale and 1.0f as the standard one, the same pair
        // expected below.
        ui.click(if (before.readingScale == 1.2f) "Estándar" else "Grande")
        ui.tab()
        ui.click("Voz y avisos")
        ui.click("Leer los pasos en voz alta")
        ui.click("Sonido de avisos")
        ui.click("Vibración")
        // The expected value is the starting one with each field clicked above flipped once,
        // everything else left as it was.
        val expected = before.copy(
            theme = if (before.theme == GeneralPreferences.Theme.DARK) GeneralPreferences.Theme.LIGHT else GeneralPreferences.Theme.DARK,
            soundEnabled = !before.soundEnabled,
            vibrationEnabled = !before.vibrationEnabled,
            lowStimulus = !before.lowStimulus,
            readingScale = if (before.readingScale == 1.2f) 1.0f else 1.2f,
            autoReadSteps = !before.autoReadSteps,
            pictogramBackground = if (before.pictogramBackground == GeneralPreferences.PictogramBackground.BLACK) GeneralPreferences.PictogramBackground.WHITE else GeneralPreferences.PictogramBackground.BLACK,
        )
        // The wait is wrapped in runCatching so a timeout does not end the test there; the
        // assertion after it then reports the stored and expected values.
        runCatching { ui.until("stored preferences") { runBlocking { store.preferences.first() } == expected } }
        assertEquals(expected, runBlocking { store.preferences.first() })
    }

    @Test fun emergencyCallDialsThePrimaryContact() {
        ui.signUp()
        // The permission is granted beforehand, as the test looks only for an ACTION_CALL intent
        // among the started activities.
        shadowOf(ui.app).grantPermissions(Manifest.permission.CALL_PHONE)
        ui.launch()
        // The contact is saved through the view model rather than the form; a count of one makes
        // it the only contact the call can use.
        ui.vm().saveContact(TrustedContact(name = "Mamá", phone = "+541112345678"))
        ui.until("contact saved") { ui.vm().state.value.contacts.contacts.size == 1 }
        ui.click("Llamada de emergencia")
        var call: Intent? = null
        ui.until("call started") {
            // nextStartedActivity removes each intent it returns, so each poll drains the started
            // activities until it finds an ACTION_CALL one or none are left.
            generateSequence { shadowOf(ui.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }?.let { call = it }
            call != null
        }
        // The dialled URI must use the tel scheme and carry the stored number unchanged, plus sign
        // included.
        assertEquals("tel", call!!.data!!.scheme)
        assertEquals("+541112345678", call!!.data!!.schemeSpecificPart)
    }

    @Test fun trustedContactsRefuseABadPhoneThenAddEditPrimaryAndDelete() {
        ui.signUp()
        ui.launch()
        ui.click("Mis contactos de confianza")
        ui.click("Agregar contacto")
        ui.click("Agregar escribiendo")
        ui.type("Nombre completo", "Mamá")
        // "1234" has no country code, so saving is refused with the +54 example; the full number
        // then saves on the same form.
        ui.type("Teléfono", "1234")
        ui.click("Guardar")
        ui.await("Incluí el código de país, por ejemplo +54.")
        ui.type("Teléfono", "+541112345678")
        ui.click("Guardar")
        ui.until("first contact") { contacts().size == 1 }
        ui.click("Agregar contacto")
        ui.click("Agregar escribiendo")
        ui.type("Nombre completo", "Papá")
        ui.type("Teléfono", "+541187654321")
        ui.click("Guardar")
        ui.until("second contact") { contacts().size == 2 }
        // Each contact's menu is found by a description holding the contact's current name, so
        // after the edit it becomes "Opciones de Papá Juan".
        ui.clickDescribed("Opciones de Papá")
        ui.click("Editar")
        ui.type("Nombre completo", "Papá Juan")
        ui.click("Guardar")
        ui.until("edited") { contacts().any { it.name == "Papá Juan" } }
        ui.clickDescribed("Opciones de Papá Juan")
        ui.click("Marcar como principal")
        ui.click("Confirmar")
        // single also requires that exactly one contact be primary after the change.
        ui.until("primary") { contacts().single { it.isPrimary }.name == "Papá Juan" }
        ui.clickDescribed("Opciones de Mamá")
        ui.click("Eliminar")
        ui.click("Confirmar")
        // Deleting Mamá must leave only the renamed contact.
        ui.until("deleted") { contacts().map { it.name } == listOf("Papá Juan") }
    }

    @Test fun refreshFailsOfflineThenRetryLoadsTheNameChangedElsewhere() {
        ui.signUp(name = "Lucía")
        val uid = ui.session.usuarioActual()!!.uid
        val firestore = FirebaseFirestore.getInstance()
        // The name is changed in Firestore while the network is off, so the screen's refresh fails
        // and the saved name "Lucía" stays on screen.
        firestore.disableNetwork()
        try {
            runBlocking { firestore.collection("usuarios").document(uid).update("displayName", "Lucía Gómez").await() }
            ui.launch()
            ui.await("No pudimos actualizar Cuenta. Tus datos guardados siguen disponibles.")
            assertTrue(ui.shows("Lucía"))
        } finally {
            firestore.enableNetwork()
        }
        // Once reconnected, the retry must store the new name in the local account row keyed
        // "user:" plus the uid, show it and remove the notice.
        ui.tap("Reintentar")
        ui.until("the new name stored") { runBlocking { ui.database.accountLocalDao().get("user:$uid") }?.displayName == "Lucía Gómez" }
        ui.await("Lucía Gómez")
        ui.until("the notice gone") { !ui.shows("Reintentar") }
    }

    @Test fun profilePhotoRefusesOneOver10MbThenKeepsAPickedImage() {
        ui.signUp()
        ui.launch()
        // One byte over 10 * 1024 * 1024 = 10485760, that is 10485761 bytes, which the screen must
        // refuse.
        pickPhoto(ByteArray(10 * 1024 * 1024 + 1))
        ui.await("Elegí una foto de menos de 10 MB.")
        // A refused picture leaves no local photo in the state.
        assertNull(ui.vm().state.value.account.localPhoto)
        // A real 64x64 PNG, so the accepted pick is an actual image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pickPhoto(png)
        ui.until("the photo stored") { ui.vm().state.value.account.localPhoto != null }
        // The stored file has exactly the picked byte count, which shows the picture is kept as
        // picked and not re-encoded.
        assertEquals(png.size.toLong(), File(ui.vm().state.value.account.localPhoto!!).length())
    }

    /** From the home's avatar, picks [image] in the gallery (answering the picker with a content URI) and uses it. */
    private fun pickPhoto(image: ByteArray) {
        ui.clickDescribed("Cuenta personal")
        ui.click("Elegir de la galería")
        // A fresh URI for each call keeps the two picks of one test apart in the shadow resolver.
        val uri = Uri.parse("content://media/external/images/media/${UUID.randomUUID()}")
        // The shadow resolver serves these bytes whenever the app opens that URI.
        shadowOf(ui.app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image) }
        ui.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            check(picker.intent.action == Intent.ACTION_GET_CONTENT) { "no picker: ${picker.intent}" }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        ui.tap("Usar foto")
    }

    /**
     * Read fresh from the view model on each poll, so every until call sees the current list.
     */
    private fun contacts() = ui.vm().state.value.contacts.contacts
}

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

/** The account jobs of the Cuenta tab, each from the running app, each with one mistake the code refuses first. */
@RunWith(AndroidJUnit4::class)
class AccountScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = AccountUi(compose)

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
        ui.until("signed up") { ui.session.usuarioActual() != null }
        assertEquals(Rol.USUARIO, ui.session.usuarioActual()?.rol)
    }

    @Test fun signUpAsTutorRefusesABadEmailFirst() {
        ui.launch()
        ui.click("Iniciar sesión o crear usuario")
        ui.click("Crear una cuenta")
        ui.type("Nombre", "Ana")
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
}

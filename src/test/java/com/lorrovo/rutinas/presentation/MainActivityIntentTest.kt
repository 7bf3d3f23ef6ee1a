/*
 * Checks that a reminder notification's intent, delivered to the already running activity, moves
 * the app from the Pictogramas tab to the routines tab. It signs out first so the launch starts
 * from no session. It then signs in a USUARIO, opens the library and delivers a "routine.reminder"
 * intent for one routine, waiting for "Crear rutina" to show and "Buscar" to go.
 */
package com.lorrovo.rutinas.presentation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.frontend.app.RunScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode

/** A routine reminder's notification, tapped while the app shows another tab, opens the routines tab. */
@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityIntentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aReminderPayloadOpensTheRoutinesTabOnNewIntent() {
        FirebaseAuth.getInstance().signOut()
        val ui = RunScreen(compose)
        ui.launch().use { scenario ->
            val uid = ui.signInUsuario(scenario)
            ui.tap("Pictogramas")
            ui.see("Buscar")
            ui.deliver(scenario, ui.notificationIntent(uid, "routine.reminder", "rutina-1"))
            ui.see("Crear rutina")
            ui.until("the library left") { !ui.shows("Buscar") }
        }
    }
}

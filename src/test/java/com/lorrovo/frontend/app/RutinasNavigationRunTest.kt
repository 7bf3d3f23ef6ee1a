package com.lorrovo.frontend.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/** The routines jobs run through MainActivity → RutinasNavigation: pictograms and the history deep link. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
class RutinasNavigationRunTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = RunScreen(compose)

    @Before fun setUp() {
        FirebaseAuth.getInstance().signOut()
        RunScreen.offlineSpanishVoice()
    }

    @Test fun theLibrarySearchesFiltersByCategoryAndReadsAPictogramAloud() {
        ui.launch().use {
            ui.tap("Pictogramas")
            ui.see(hasContentDescription("Pictograma Vestirse"))
            ui.type("Buscar", "agua")
            ui.see(hasContentDescription("Pictograma Beber agua"))
            assertFalse(ui.shows(hasContentDescription("Pictograma Vestirse")))
            compose.onNode(hasSetTextAction()).performTextClearance()
            ui.tap("Higiene")
            ui.see(hasContentDescription("Pictograma Bañarse"))
            assertFalse(ui.shows(hasContentDescription("Pictograma Desayunar")))
            ui.tap(hasContentDescription("Pictograma Bañarse"))
            ui.see("HIGIENE")
            ui.tap("Escuchar")
            ui.see("La voz local no está disponible. La palabra sigue visible.")
            val speech = ui.speechReady()
            ui.tap("Escuchar")
            assertEquals("Hora de bañarse", speech.lastSpokenText)
        }
    }

    @Test fun aPersonalPictogramIsSavedAfterARefusedCheckWithItsImageChanged() {
        ui.launch().use { scenario ->
            ui.signInUsuario(scenario)
            ui.tap("Pictogramas")
            ui.tap(hasContentDescription("Crear nuevo pictograma"))
            ui.tap("Guardar pictograma")
            ui.see("Ingresá un texto de 1 a 80 caracteres.")
            ui.type("Texto", "Mi taza")
            ui.tap("Guardar pictograma")
            ui.see("Elegí una imagen antes de guardar.")
            ui.tap("Elegir imagen")
            ui.pickImage(scenario, side = 32)
            ui.tap("Elegir imagen")
            ui.pickImage(scenario, side = 48)
            ui.type("Texto para voz (opcional)", "Mi taza de siempre")
            ui.type("Descripcion breve (opcional)", "La taza azul.")
            ui.tap("Guardar pictograma")
            ui.tap("Mis pictogramas")
            ui.tap(hasContentDescription("Pictograma Mi taza"))
            ui.see("La taza azul.")
            val speech = ui.speechReady()
            ui.tap("Escuchar")
            assertEquals("Mi taza de siempre", speech.lastSpokenText)
        }
    }

    @Test fun aFinishedRunNotificationOpensItsHistoryEntry() {
        ui.launch().use { scenario ->
            val uid = ui.signInUsuario(scenario)
            runBlocking { finishedRun(uid, "avisada", "Merienda", System.currentTimeMillis()) }
            ui.tap("Pictogramas")
            ui.deliver(scenario, ui.notificationIntent(uid, "routine.completed", "r-avisada", executionId = "avisada"))
            ui.see("• Merendar")
            ui.see("Pasos")
        }
    }

    /** A finished run as the notification API writes it under usuarios/{uid}/ejecuciones. */
    private suspend fun finishedRun(uid: String, id: String, nombre: String, completedAt: Long) {
        val pasos = listOf(mapOf("id" to "$id-p0", "nombre" to "Merendar", "orden" to 0))
        FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("ejecuciones").document(id).set(
            mapOf(
                "estado" to "FINALIZADA", "ownerUid" to uid, "startedAt" to completedAt - 60_000, "completedAt" to completedAt,
                "snapshot" to mapOf("id" to "r-$id", "ownerUid" to uid, "nombre" to nombre,
                    "actividades" to listOf(mapOf("id" to "$id-a", "nombre" to nombre, "orden" to 0, "pasos" to pasos))),
            ),
        ).await()
    }
}

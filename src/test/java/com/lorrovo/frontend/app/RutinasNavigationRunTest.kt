/*
 * Runs the execution, pictogram and history flows through MainActivity with RunScreen, which steps
 * the paused Compose clock and the main looper itself. setUp signs out first, so each test starts
 * as a guest, and it registers the offline Spanish voice. Speech still happens only after
 * speechReady reports the last TextToSpeech engine as initialized. Tests that need an account call
 * signInUsuario after launch, then seed Firestore documents and navigate to the screen that reads
 * them. guestRuns reads the Room database directly to see whether a guest run is kept or removed.
 */
package com.lorrovo.frontend.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.rutina
import com.lorrovo.frontend.features.rutinas.data.seed
import com.lorrovo.frontend.features.rutinas.data.setOnline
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

/** The routines jobs run through MainActivity → RutinasNavigation: runs, pictograms, history and the history deep link. */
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

    /**
     * Counts the guest rows in ejecuciones. COUNT(*) always returns one row, so moveToFirst is
     * followed by getInt(0), and use closes the cursor.
     */
    private fun guestRuns() = RoomProvider.get(ui.context).openHelper.readableDatabase
        .query("SELECT COUNT(*) FROM ejecuciones WHERE esInvitado = 1").use { it.moveToFirst(); it.getInt(0) }

    /**
     * The Desayuno template has three steps. "Leer paso" speaks step 1's name once the engine is
     * ready. "Anterior", "Pausar" and "Retomar" move back and forth without losing the position.
     * Finishing keeps exactly one guest run until "Listo", and its removal is then awaited,
     * because it happens after the tap returns.
     */
    @Test fun aGuestRunsATemplateToTheDoneScreenAndTheRunIsCleared() {
        ui.launch().use {
            ui.tap("Desayuno")
            ui.tap("Iniciar rutina")
            ui.see("Paso 1 de 3")
            val speech = ui.speechReady()
            ui.tap("Leer paso")
            assertEquals("Desayunar", speech.lastSpokenText)
            ui.tap("Ya lo hice")
            ui.see("Paso 2 de 3")
            ui.tap("Anterior")
            ui.see("Paso 1 de 3")
            ui.tap("Pausar")
            ui.see("Podés tomarte una pausa.")
            ui.tap("Retomar")
            ui.see("Pausar")
            ui.tap("Ya lo hice")
            ui.see("Paso 2 de 3")
            ui.tap("Ya lo hice")
            ui.see("Paso 3 de 3")
            ui.tap("Finalizar rutina")
            ui.see("RUTINA FINALIZADA")
            assertEquals(1, guestRuns())
            // "Listo" goes back to the routine's detail.
            ui.tap("Listo")
            ui.see("Iniciar rutina")
            ui.until("the guest run cleared") { guestRuns() == 0 }
        }
    }

    /**
     * Network is switched on before signing in. "Tarde" is seeded after sign-in, so the list has
     * to reload to show it.
     */
    @Test fun aSignedInUserResumesTheRunLeftPending() {
        ui.launch().use { scenario ->
            setOnline(ui.context, true)
            val uid = ui.signInUsuario(scenario)
            runBlocking { seed(rutina(uid, nombre = "Tarde", pasos = listOf("Merendar", "Lavar la taza"))) }
            // The list reloads when its tab comes back.
            ui.tap("Cuenta")
            // Waiting for the list to disappear makes sure the Cuenta tab is really showing before
            // "Rutinas" is tapped again.
            ui.until("the account tab") { !ui.shows("Crear rutina") }
            ui.tap("Rutinas")
            ui.tap("Tarde")
            ui.tap("Iniciar rutina")
            ui.tap("Ya lo hice")
            ui.see("Paso 2 de 2")
            // Leaving after step 1 through "Salir" keeps the run pending, so the Rutinas tab
            // offers to continue it at step 2, "Lavar la taza".
            ui.tap("Tarde")
            ui.tap("Salir")
            ui.see("Iniciar rutina")
            ui.tap("Rutinas")
            ui.see("Tenés una rutina sin terminar")
            ui.tap("Continuar rutina")
            ui.see("Paso 2 de 2")
            ui.see("Lavar la taza")
        }
    }

    /**
     * Searching "agua" narrows the library to "Beber agua". Clearing the search and picking the
     * Higiene category shows Bañarse but not Desayunar. "Escuchar" before the engine is ready
     * shows the unavailable-voice notice. After speechReady, it speaks the pictogram's voice text.
     */
    @Test fun theLibrarySearchesFiltersByCategoryAndReadsAPictogramAloud() {
        ui.launch().use {
            ui.tap("Pictogramas")
            ui.see(hasContentDescription("Pictograma Vestirse"))
            // The library's back button opens the routines home.
            ui.tap(hasContentDescription("Volver a los ajustes"))
            ui.see("Desayuno")
            assertFalse(ui.shows(hasContentDescription("Pictograma Vestirse")))
            ui.tap("Pictogramas")
            ui.see(hasContentDescription("Pictograma Vestirse"))
            ui.type("Buscar", "agua")
            ui.see(hasContentDescription("Pictograma Beber agua"))
            assertFalse(ui.shows(hasContentDescription("Pictograma Vestirse")))
            // onNode requires a single match, so the search box must be the only editable field
            // here.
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

    /**
     * Saving is refused first for missing text (1 to 80 characters) and then for a missing image.
     * System back asks before leaving, and "Seguir editando" stays in the editor. A 32px PNG shows
     * a preview labelled "Mi taza". A non-image file clears that preview and shows the format
     * error, so saving asks for an image again. A 48px PNG plus the optional texts then saves. The
     * detail speaks the voice text rather than the label.
     */
    @Test fun aPersonalPictogramIsSavedAfterARefusedCheckWithItsImageChanged() {
        ui.launch().use { scenario ->
            ui.signInUsuario(scenario)
            ui.tap("Pictogramas")
            ui.tap(hasContentDescription("Crear nuevo pictograma"))
            ui.tap("Guardar pictograma")
            ui.see("Ingresá un texto de 1 a 80 caracteres.")
            ui.type("Texto", "Mi taza")
            // System back from the edited draft asks before leaving it.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            ui.tap("Seguir editando")
            ui.tap("Guardar pictograma")
            ui.see("Elegí una imagen antes de guardar.")
            ui.tap("Elegir imagen")
            ui.pickImage(scenario, side = 32)
            ui.see(hasContentDescription("Mi taza"))
            // A file that is no image replaces the chosen one with none, so saving asks for an image again.
            ui.tap("Elegir imagen")
            ui.pickImage(scenario, bytes = "no es una imagen".toByteArray())
            ui.see("Elegí una imagen PNG, JPEG o WebP estática.")
            assertFalse(ui.shows(hasContentDescription("Mi taza")))
            ui.tap("Guardar pictograma")
            ui.see("Elegí una imagen antes de guardar.")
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

    /**
     * The app is first moved to Pictogramas, so the delivered routine.completed intent has to
     * navigate to the history entry named by executionId, which shows the snapshot's single step.
     */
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

    @Test fun historyFiltersByDaysAndLoadsMore() {
        ui.launch().use { scenario ->
            val uid = ui.signInUsuario(scenario)
            val now = System.currentTimeMillis()
            val day = 86_400_000L
            runBlocking {
                finishedRun(uid, "hoy", "Merienda", now)
                // For it = 0 the run is 40 days old and for it = 48 it is 88 days old, so all of
                // these fall outside the 7-day filter.
                repeat(49) { finishedRun(uid, "antes-$it", "Antigua", now - (40 + it) * day) }
                finishedRun(uid, "primera", "Primera", now - 200 * day)
            }
            ui.tap(hasContentDescription("Historial"))
            ui.see("Antigua")
            // The last 7 days rather than "Hoy", which a run near midnight could cross.
            ui.tap("7 días")
            ui.until("only the last week's run") { ui.shows("Merienda") && !ui.shows("Antigua") }
            ui.tap("Todo")
            ui.see("Cargar más")
            assertFalse(ui.shows("Primera"))
            ui.tap("Cargar más")
            ui.see("Primera")
        }
    }

    /** A finished run as the notification API writes it under usuarios/{uid}/ejecuciones. */
    private suspend fun finishedRun(uid: String, id: String, nombre: String, completedAt: Long) {
        // The snapshot's id is "r-" plus the run id, matching the resourceId that
        // aFinishedRunNotificationOpensItsHistoryEntry passes, for example "r-avisada". startedAt
        // is one minute before completedAt.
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

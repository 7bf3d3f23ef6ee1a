/*
 * Exercises the routines screens end to end through RoutinesUi: each test seeds a USUARIO account
 * and its routines in Firestore, launches MainActivity signed in (or as a guest), drives the
 * screens by their texts, and then checks both what is shown and what the server stored.
 * RoutinesUi keeps the scenario and the uid between calls, so account has to run before launch and
 * before any stored lookup. Its tap never scrolls, so the tall screen qualifiers give the lists
 * room for every row a test needs.
 */
package com.lorrovo.frontend.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The routines jobs through the running app: MainActivity → RutinasNavigation on the stand-ins. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class RutinasNavigationRoutinesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = RoutinesUi(compose)

    /**
     * Every test calls launch first because scenario is lateinit and is read here after each test.
     */
    @After fun close() = ui.scenario.close()

    /**
     * A guest sees the built-in templates but gets no "Crear rutina". A template's detail offers
     * "Iniciar rutina" but has no "Editar".
     */
    @Test fun guestHomeShowsTheTemplatesWithoutManaging() {
        ui.launch()
        ui.waitFor("Higiene por la mañana")
        assertTrue(ui.shown("Desayuno"))
        assertFalse(ui.shown("Crear rutina"))
        ui.tap("Higiene por la mañana")
        ui.waitFor("Iniciar rutina")
        assertTrue(ui.shown("Enjabonar las manos"))
        assertFalse(ui.shown("Editar"))
    }

    /**
     * account runs the seed block once uid is set, so routine writes under the new user before
     * launch signs in. "2 pasos · 08:00" comes from the two steps passed and the horaInicio that
     * routine always stores. Going offline and recreating the activity reloads the list without
     * network, so the row now comes from the device, which the notice announces.
     */
    @Test fun signedInHomeListsOwnRoutinesOnlineThenFromTheCache() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana", "Acomodar la almohada") })
        ui.waitFor("Tender la cama")
        assertTrue(ui.shown("2 pasos · 08:00"))
        assertFalse(ui.shown("Higiene por la mañana"))
        ui.online(false)
        ui.scenario.recreate()
        ui.waitFor("Mostrando las rutinas descargadas en este dispositivo.")
        assertTrue(ui.shown("Tender la cama"))
    }

    /**
     * routine stores dias [1, 3], which the detail shows as "Lunes, Miércoles", and estado ACTIVA,
     * which is why the offered action is "Desactivar".
     */
    @Test fun detailShowsTheRoutineAndItsActions() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana", "Acomodar la almohada") })
        ui.tap("Tender la cama")
        ui.waitFor("Días: Lunes, Miércoles")
        listOf("Horario: 08:00", "Estado: Activa", "Estirar la sábana", "Acomodar la almohada", "Iniciar rutina", "Desactivar")
            .forEach { assertTrue(it, ui.shown(it)) }
    }

    /**
     * The added step starts unnamed, so "Guardar mi rutina" stays disabled. Once the step is named
     * and Lunes is chosen, the button is enabled. Lunes is stored as dias [1], and a new routine
     * starts at version 1.
     */
    @Test fun createSavesThroughTheApiOnceEveryStepHasAName() {
        ui.launch(ui.account())
        ui.tap("Crear rutina")
        compose.onNodeWithText("¿Cómo se llama?").performTextInput("Regar las plantas")
        ui.tap("Más opciones")
        ui.tap("Agregar paso sin pictograma")
        // A step without a name: the editor does not let it be saved.
        compose.onNodeWithText("Guardar mi rutina").assertIsNotEnabled()
        compose.onNode(hasText("Paso 1") and hasSetTextAction()).performTextInput("Llenar la regadera")
        compose.onNodeWithContentDescription("Lunes").performClick()
        ui.settle()
        compose.onNodeWithText("Guardar mi rutina").assertIsEnabled()
        ui.tap("Guardar mi rutina")
        // "Rutina guardada." lasts only until the list reloads, so the list itself is awaited.
        ui.until("the list with the new routine") { ui.shown("Crear rutina") && ui.shown("Regar las plantas") }
        val saved = ui.stored("Regar las plantas")
        assertEquals(listOf(1L), saved.get("dias"))
        assertEquals(1L, saved.getLong("version"))
    }

    /**
     * "25:99" lies outside 00:00–23:59, so the editor shows the error, and saving leaves it open
     * on "Editar rutina". Only after "Quitar horario" does saving go through. The stored
     * horaInicio becomes null and version goes from 1 to 2.
     */
    @Test fun editRefusesTheStoredInvalidTimeUntilItIsCleared() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana", extra = mapOf("horaInicio" to "25:99")) })
        ui.tap("Editar")
        ui.waitFor("Ingresá una hora válida entre 00:00 y 23:59")
        compose.onNodeWithText("¿Cómo se llama?").performTextReplacement("Hacer la cama")
        ui.tap("Guardar mi rutina")
        assertTrue(ui.shown("Editar rutina"))
        ui.tap("Quitar horario")
        ui.tap("Guardar mi rutina")
        ui.until("the list with the edited routine") { ui.shown("Crear rutina") && ui.shown("Hacer la cama") }
        val saved = ui.stored("Hacer la cama")
        assertEquals(null, saved.getString("horaInicio"))
        assertEquals(2L, saved.getLong("version"))
    }

    /**
     * The copy gets its own document id but carries the same steps.
     */
    @Test fun duplicateMakesAnIndependentCopy() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana") })
        ui.tap("Duplicar")
        ui.waitFor("Se creó una copia independiente.")
        ui.waitFor("Copia de Tender la cama")
        val (original, copy) = ui.stored("Tender la cama") to ui.stored("Copia de Tender la cama")
        assertNotEquals(original.id, copy.id)
        // Flattens actividades → pasos → nombre. With the single seeded step, the result is
        // ["Estirar la sábana"].
        assertEquals(listOf("Estirar la sábana"), (copy.get("actividades") as List<Map<*, *>>).flatMap { it["pasos"] as List<Map<*, *>> }.map { it["nombre"] })
    }

    /**
     * The list row gains " · inactiva" while the stored estado goes from ACTIVA to INACTIVA and
     * then back.
     */
    @Test fun toggleDeactivatesAndActivatesAgain() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana") })
        ui.tap("Desactivar")
        ui.waitFor("1 pasos · 08:00 · inactiva")
        assertEquals("INACTIVA", ui.stored("Tender la cama").getString("estado"))
        ui.tap("Activar")
        ui.waitFor("1 pasos · 08:00")
        assertEquals("ACTIVA", ui.stored("Tender la cama").getString("estado"))
    }

    /**
     * Once a routine is archived, "Activar" is refused with HTTP 409, which is shown as a message,
     * and the stored estado stays ARCHIVADA.
     */
    @Test fun archiveKeepsTheRoutineArchivedAndRefusesToggling() {
        ui.launch(ui.account { routine("Tender la cama", "Estirar la sábana") })
        ui.tap("Archivar")
        ui.waitFor("Rutina archivada. La ejecución actual, si existe, conserva su versión inicial.")
        ui.waitFor("1 pasos · 08:00 · archivada")
        ui.tap("Activar")
        ui.waitFor("No se pudo cambiar el estado (HTTP 409).")
        assertEquals("ARCHIVADA", ui.stored("Tender la cama").getString("estado"))
    }

    /**
     * Seeds two routines plus an EN_CURSO run in ejecuciones that points at the second. Deleting
     * the first removes it and closes the detail. Deleting the second only marks it as pending
     * deletion and disables "Iniciar rutina".
     */
    @Test fun deleteRemovesTheRoutineOrMarksItWhileARunIsActive() {
        ui.launch(ui.account {
            routine("Tender la cama", "Estirar la sábana")
            val running = routine("Regar las plantas", "Llenar la regadera")
            FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("ejecuciones").document("run-1")
                .set(mapOf("routineId" to running, "estado" to "EN_CURSO")).result
        })
        ui.tap("Tender la cama")
        ui.tap("Eliminar")
        ui.until("the detail closed") { !ui.shown("Tender la cama") && ui.shown("Crear rutina") }
        ui.tap("Regar las plantas")
        ui.tap("Eliminar")
        ui.waitFor("Se eliminará al terminar la ejecución actual.")
        ui.waitFor("Pendiente de eliminación")
        compose.onNodeWithText("Iniciar rutina").assertIsNotEnabled()
        // Exactly one stored document remains, so the first routine is gone, and that document
        // carries pendienteEliminacion true.
        assertEquals(listOf(true), ui.stored().map { it.getBoolean("pendienteEliminacion") })
    }

    /**
     * Editing a COPIA_PLANTILLA routine and choosing "Crear copia propia" leaves the template as
     * it is and writes a new PERSONALIZADA routine under the edited name.
     */
    @Test fun templateCopyBecomesAnOwnRoutine() {
        ui.launch(ui.account { routine("Desayuno", "Desayunar", "Beber agua", extra = mapOf("tipo" to "COPIA_PLANTILLA")) })
        ui.tap("Editar")
        compose.onNodeWithText("¿Cómo se llama?").performTextReplacement("Mi desayuno")
        ui.tap("Crear copia propia")
        // The status message lasts only until the list reloads: the list with both routines is awaited.
        ui.until("the list with the template and its copy") {
            // Each row shows its own "Editar", so two such nodes mean both routines are listed.
            ui.shown("Mi desayuno") && compose.onAllNodesWithText("Editar").fetchSemanticsNodes().size == 2
        }
        assertEquals("PERSONALIZADA", ui.stored("Mi desayuno").getString("tipo"))
        assertEquals("COPIA_PLANTILLA", ui.stored("Desayuno").getString("tipo"))
    }
}

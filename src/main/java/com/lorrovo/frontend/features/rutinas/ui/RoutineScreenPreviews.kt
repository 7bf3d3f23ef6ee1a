/*
 * Renders the rutinas screens in IDE previews from one hard-coded sample routine. Each private
 * preview wraps one screen in HelpiTheme and varies the theme flags, reading scale and preview
 * annotations (light/dark, dynamic colors, font scale), so one screen can be checked under several
 * display settings. Every callback is an empty lambda, so interacting with a preview does nothing.
 * The sample has two activities ordered 0 and 1, and step order restarts at 0 inside each
 * activity.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewDynamicColors
import androidx.compose.ui.tooling.preview.PreviewFontScale
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.lorrovo.frontend.core.design.HelpiTheme
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Datos de ejemplo para previews (sin repositorio ni API). */
private val previewRoutine = Rutina(
    id = "preview", ownerUid = "preview", tipo = "PERSONALIZADA",
    nombre = "Prepararme para salir", descripcion = "Revisar lo necesario antes de salir",
    dias = listOf(1, 2, 3, 4, 5),
    actividades = listOf(
        Actividad(
            id = "a", nombre = "Prepararme", orden = 0,
            pasos = listOf(
                Paso(id = "s1", nombre = "Buscar mi mochila", orden = 0),
                Paso(id = "s2", nombre = "Revisar mis cosas", orden = 1),
            ),
        ),
        Actividad(
            id = "b", nombre = "Salir", orden = 1,
            pasos = listOf(Paso(id = "s3", nombre = "Cerrar la puerta", orden = 0)),
        ),
    ),
)

/** Inicio (claro) */
@PreviewLightDark
@Composable
private fun HomeLightPreview() {
    // A one-item list with message = null and canManage = true; darkTheme is fixed to false here,
    // whichever system mode @PreviewLightDark applies.
    HelpiTheme(darkTheme = false) { RoutineHomeScreen(rutinas = listOf(previewRoutine), message = null, onOpen = {}, onCreate = {}, canManage = true) }
}

/** Inicio (oscuro) */
@PreviewDynamicColors
@Preview(showBackground = true)
@Composable
private fun HomeDarkPreview() {
    // HelpiTheme gets no arguments, so its own defaults pick the theme; @PreviewDynamicColors and
    // the plain @Preview each add renderings of the same content.
    HelpiTheme { RoutineHomeScreen(rutinas = listOf(previewRoutine), message = null, onOpen = {}, onCreate = {}, canManage = true) }
}

/** Inicio (vacío, texto grande) */
@Preview(showBackground = true)
@Composable
private fun HomeEmptyPreview() {
    // emptyList() covers the empty home case, while highContrast = true and readingScale = 1.2f
    // together give the large-text, high-contrast variant.
    HelpiTheme(highContrast = true, readingScale = 1.2f) { RoutineHomeScreen(rutinas = emptyList(), message = null, onOpen = {}, onCreate = {}, canManage = true) }
}

/** Detalle */
@PreviewFontScale
@Preview(showBackground = true)
@Composable
private fun DetailPreview() {
    // canExecute and canManage are both true, and @PreviewFontScale renders this screen at several
    // font scales.
    HelpiTheme { RoutineDetailScreen(routine = previewRoutine, canExecute = true, canManage = true, onStart = {}, onBack = {}) }
}

/** Editor (nuevo, claro) */
@PreviewLightDark
@Composable
private fun EditorPreview() {
    // No initialRoutine is the new-routine case. Name and description repeat previewRoutine's, so
    // editor and detail previews show the same content.
    HelpiTheme(darkTheme = false) { RoutineEditorScreen(nombre = "Prepararme para salir", descripcion = "Revisar lo necesario antes de salir", onNombreChange = {}, onDescripcionChange = {}, onSave = { _, _, _ -> }, sending = false, status = null) }
}

/** Editor de rutina (guardando) */
@PreviewDynamicColors
@Preview(showBackground = true)
@Composable
private fun EditorSavingPreview() {
    // Only sending is set and every other parameter keeps its RoutineEditorScreen default.
    // The three-argument onSave needs `{ _, _, _ -> }` to match its signature.
    HelpiTheme(highContrast = true) { RoutineEditorScreen(nombre = "", descripcion = "", onNombreChange = {}, onDescripcionChange = {}, onSave = { _, _, _ -> }, sending = true, status = null) }
}

/** Completado */
@PreviewFontScale
@Preview(showBackground = true)
@Composable
private fun DonePreview() {
    // Reuses previewRoutine.nombre, so the completion screen shows the same routine name as the
    // other previews.
    HelpiTheme { RoutineDoneScreen(name = previewRoutine.nombre, onExit = {}) }
}

/** Plantillas */
@PreviewLightDark
@Composable
private fun TemplatesPreview() {
    // copy keeps dias, actividades and every other field and changes only id and nombre, so the
    // two templates differ just in id and name.
    HelpiTheme(darkTheme = false) { RoutineTemplatesScreen(plantillas = listOf(previewRoutine, previewRoutine.copy(id = "t2", nombre = "Hora de acostarme")), canExecute = true, onStart = {}, onBack = {}) }
}

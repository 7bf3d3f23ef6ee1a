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
    id = "preview", ownerId = "preview", routineType = "PERSONALIZADA",
    title = "Prepararme para salir", description = "Revisar lo necesario antes de salir",
    scheduledDays = listOf(1, 2, 3, 4, 5),
    activities = listOf(
        Actividad(
            id = "a", title = "Prepararme", orden = 0,
            steps = listOf(
                Paso(id = "s1", text = "Buscar mi mochila", orden = 0),
                Paso(id = "s2", text = "Revisar mis cosas", orden = 1),
            ),
        ),
        Actividad(
            id = "b", title = "Salir", orden = 1,
            steps = listOf(Paso(id = "s3", text = "Cerrar la puerta", orden = 0)),
        ),
    ),
)

/** Inicio (claro) */
@PreviewLightDark
@Composable
private fun HomeLightPreview() {
    // All callbacks are no-ops and the state is built inline, so the screen renders with no view
    // model behind it.
    HelpiTheme(darkTheme = false) { RutinasHomeScreen(state = RoutinesHomeUiState(isLoading = false, routines = listOf(previewRoutine)), onOpenRoutine = {}, onEdit = {}, onCreateNew = {}, onMarkDone = {}) }
}

/** Inicio (oscuro) */
@PreviewDynamicColors
@Preview(showBackground = true)
@Composable
private fun HomeDarkPreview() {
    HelpiTheme { RutinasHomeScreen(state = RoutinesHomeUiState(isLoading = false, routines = listOf(previewRoutine)), onOpenRoutine = {}, onEdit = {}, onCreateNew = {}, onMarkDone = {}) }
}

/** Inicio (vacío, texto grande) */
@Preview(showBackground = true)
@Composable
private fun HomeEmptyPreview() {
    // Exercises the no-routines case with loading finished, under high contrast and a 1.2 font
    // scale.
    HelpiTheme(highContrast = true, fontScale = 1.2f) { RutinasHomeScreen(state = RoutinesHomeUiState(isLoading = false, routines = emptyList()), onOpenRoutine = {}, onEdit = {}, onCreateNew = {}, onMarkDone = {}) }
}

/** Detalle */
@PreviewFontScale
@Preview(showBackground = true)
@Composable
private fun DetailPreview() {
    // previewRoutine's orden values match list positions: activities 0 and 1, and steps from 0
    // within each activity.
    HelpiTheme { RutinaDetailScreen(state = RoutineDetailUiState(routine = previewRoutine), onStart = {}, onEdit = {}, onBack = {}, onDelete = {}, onOpenStep = {}) }
}

/** Editor (nuevo, claro) */
@PreviewLightDark
@Composable
private fun EditorPreview() {
    // editingId = null is the new-routine case. The drafts repeat previewRoutine's activities and
    // step texts, so editor and detail previews show the same content.
    HelpiTheme(darkTheme = false) { CrearEditarRutinaScreen(state = RoutineEditorUiState(editingId = null, isLoading = false, title = "Prepararme para salir", description = "Revisar lo necesario antes de salir", selectedDays = setOf(1, 2, 3, 4, 5), activities = listOf(RoutineActivityDraft("a", "Prepararme", listOf("Buscar mi mochila", "Revisar mis cosas")), RoutineActivityDraft("b", "Salir", listOf("Cerrar la puerta")))), onTitleChange = {}, onDescriptionChange = {}, onToggleDay = {}, onAddActivity = {}, onRemoveActivity = {}, onRenameActivity = { _, _ -> }, onAddStep = { _, _ -> }, onPickActivityImage = { _, _ -> }, onClearActivityImage = { _, _ -> }, onRemoveStep = { _, _ -> }, onSetSteps = { _, _ -> }, onSave = {}, onBack = {}) }
}

/** Editor de rutina (guardando) */
@PreviewDynamicColors
@Preview(showBackground = true)
@Composable
private fun EditorSavingPreview() {
    // Only isSaving is set and every other field keeps its RoutineEditorUiState default.
    // Two-argument callbacks need `{ _, _ -> }` to match their signatures.
    HelpiTheme(highContrast = true) { CrearEditarRutinaScreen(state = RoutineEditorUiState(isSaving = true), onTitleChange = {}, onDescriptionChange = {}, onToggleDay = {}, onAddActivity = {}, onRemoveActivity = {}, onRenameActivity = { _, _ -> }, onAddStep = { _, _ -> }, onPickActivityImage = { _, _ -> }, onClearActivityImage = { _, _ -> }, onRemoveStep = { _, _ -> }, onSetSteps = { _, _ -> }, onSave = {}, onBack = {}) }
}

/** Completado */
@PreviewFontScale
@Preview(showBackground = true)
@Composable
private fun DonePreview() {
    HelpiTheme { RutinaCompletadaScreen(onFinish = {}) }
}

/** Plantillas */
@PreviewLightDark
@Composable
private fun TemplatesPreview() {
    // Two templates give the list more than one row to lay out.
    HelpiTheme(darkTheme = false) { RoutineTemplatesScreen(state = RoutineTemplatesUiState(isLoading = false, templates = listOf(RoutineTemplate("t1", "Prepararme para salir", "Pasos para cuando tienes que salir", listOf("Buscar mi mochila", "Revisar mis cosas"), listOf("Cerrar la puerta")), RoutineTemplate("t2", "Hora de acostarme", "Rutina para dormir", listOf("Ponerme el pijama"), listOf("Lavarme los dientes")))), onBack = {}, onAssigned = {}) }
}

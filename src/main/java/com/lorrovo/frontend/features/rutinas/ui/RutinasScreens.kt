/*
 * Exposes the routine list, editor, execution and template screens under Spanish names, and each
 * one passes every argument by name, unchanged, to the matching Routine* composable. These
 * wrappers hold no state and add no logic. Callers that use these names get the defaults declared
 * here, not any defaults the target declares. A parameter added to a target can't be set through
 * these entry points until it is added here as well.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Most action callbacks default to no-op lambdas, so any action whose callback the caller leaves
 * out does nothing. onOpenTemplates and onHistory default to null and reach RoutineHomeScreen as
 * null.
 */
@Composable
fun RutinasScreen(
    rutinas: List<Rutina>,
    message: String?,
    onOpen: (Rutina) -> Unit,
    onCreate: () -> Unit,
    canManage: Boolean,
    canExecute: Boolean = true,
    pendingExecution: EjecucionSnapshot? = null,
    onResume: () -> Unit = {},
    onOpenPictograms: () -> Unit = {},
    onEdit: (Rutina) -> Unit = {},
    onDuplicate: (Rutina) -> Unit = {},
    onToggleState: (Rutina, Boolean) -> Unit = { _, _ -> },
    onArchive: (Rutina) -> Unit = {},
    onDelete: (Rutina) -> Unit = {},
    modifier: Modifier = Modifier,
    onOpenTemplates: (() -> Unit)? = null,
    /** Nombre del usuario a mostrar. */
    displayName: String? = null,
    /** Abre la cuenta. */
    onAccount: () -> Unit = {},
    /** Abre el historial de rutinas. */
    onHistory: (() -> Unit)? = null,
) {
    // modifier is passed through as given rather than being combined with another modifier here.
    RoutineHomeScreen(
        rutinas = rutinas,
        message = message,
        onOpen = onOpen,
        onCreate = onCreate,
        canManage = canManage,
        canExecute = canExecute,
        pendingExecution = pendingExecution,
        onResume = onResume,
        onOpenPictograms = onOpenPictograms,
        onEdit = onEdit,
        onDuplicate = onDuplicate,
        onToggleState = onToggleState,
        onArchive = onArchive,
        onDelete = onDelete,
        modifier = modifier,
        onOpenTemplates = onOpenTemplates,
        displayName = displayName,
        onAccount = onAccount,
        onHistory = onHistory,
    )
}

/**
 * The three values onSave receives come straight from RoutineEditorScreen, and this wrapper
 * doesn't reshape them. By default, onDirtyChange throws away the editor's unsaved-changes signal.
 */
@Composable
fun RutinaEditorScreen(
    nombre: String,
    descripcion: String,
    onNombreChange: (String) -> Unit,
    onDescripcionChange: (String) -> Unit,
    onSave: (List<Int>, String?, List<Actividad>) -> Unit,
    sending: Boolean,
    status: String?,
    initialRoutine: Rutina? = null,
    pictograms: List<Pictogram> = emptyList(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onDirtyChange: (Boolean) -> Unit = {},
) {
    // initialRoutine and pictograms are passed through unchanged, so a null routine and an empty
    // list reach the editor as they are.
    RoutineEditorScreen(
        nombre = nombre,
        descripcion = descripcion,
        onNombreChange = onNombreChange,
        onDescripcionChange = onDescripcionChange,
        onSave = onSave,
        sending = sending,
        status = status,
        initialRoutine = initialRoutine,
        pictograms = pictograms,
        modifier = modifier,
        onBack = onBack,
        onDirtyChange = onDirtyChange,
    )
}

/**
 * executionKey defaults to rutina.id and is evaluated on each call, so passing a different rutina
 * changes the key unless the caller sets it. selectHelp defaults to
 * StepHelpContent.fromInstruction on the given string. Because selectHelp is suspend, it can only
 * be invoked from a coroutine.
 */
@Composable
fun EjecucionScreen(
    rutina: Rutina,
    pasoActual: Int,
    confirmados: Set<Int>,
    finalizada: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    paused: Boolean = false,
    onTogglePause: () -> Unit = {},
    onExit: () -> Unit = {},
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    onContacts: (() -> Unit)? = null,
    message: String? = null,
    executionKey: String? = rutina.id,
    selectHelp: suspend (String) -> StepHelpContent = { StepHelpContent.fromInstruction(it) },
) {
    RoutineExecutionScreen(
        rutina = rutina,
        pasoActual = pasoActual,
        confirmados = confirmados,
        finalizada = finalizada,
        onPrevious = onPrevious,
        onNext = onNext,
        paused = paused,
        onTogglePause = onTogglePause,
        onExit = onExit,
        onBack = onBack,
        modifier = modifier,
        busy = busy,
        onContacts = onContacts,
        message = message,
        executionKey = executionKey,
        selectHelp = selectHelp,
    )
}

/**
 * onCreate defaults to null, while onBack defaults to a no-op. The two callbacks therefore reach
 * the target in different forms when they are omitted.
 */
@Composable
fun PlantillasScreen(
    plantillas: List<Rutina>,
    canExecute: Boolean,
    onStart: (Rutina) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onCreate: (() -> Unit)? = null,
) {
    RoutineTemplatesScreen(
        plantillas = plantillas,
        canExecute = canExecute,
        onStart = onStart,
        modifier = modifier,
        onBack = onBack,
        onCreate = onCreate,
    )
}

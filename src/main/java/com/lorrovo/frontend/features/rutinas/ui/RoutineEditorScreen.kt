/*
 * Renders an editable draft of a routine: its name, optional start time, weekdays, and a list of
 * activities whose steps can carry pictograms. Name and description come from the caller, who also
 * receives their changes. Days, time, activities and most view toggles are held locally in
 * saveable state keyed by the routine's identity. A dirty flag compares the draft against the
 * initial routine and is reported through onDirtyChange. Pictogram picking, time selection and
 * step deletion run through dialogs shown while a nullable or boolean state holder is set. Saving
 * first checks the draft and the time, then hands days, the validated time value and the prepared
 * activities to onSave.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiConfirmation
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.HelpiTextField
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.data.local.RutinaSnapshotCodec
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.editableRoutineTime
import com.lorrovo.frontend.features.rutinas.domain.model.isPersistedRoutineTimeValid
import com.lorrovo.frontend.features.rutinas.domain.model.validateRoutineTime
import com.lorrovo.frontend.features.rutinas.domain.model.RoutineTimeValidation
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Persists only the activity list across saved instance state by wrapping it in a placeholder
 * Rutina, so the existing RutinaSnapshotCodec can serialize it to a String. Restoring decodes that
 * snapshot and keeps just its actividades, so the placeholder id, name, type and owner are thrown
 * away on the way back.
 */
private val ActivitiesSaver = Saver<List<Actividad>, String>(
    save = {
        RutinaSnapshotCodec.encode(
            Rutina(
                id = "draft",
                nombre = "",
                tipo = "PERSONALIZADA",
                ownerUid = "",
                actividades = it
            )
        )
    },
    restore = { RutinaSnapshotCodec.decode(it).actividades }
)

/**
 * Edits a new routine when initialRoutine is null and an existing one otherwise. Local draft state
 * resets whenever the owner/id pair changes. The screen shows the form, the step cards and three
 * dialogs driven by nullable state. While sending is true, nearly every control is disabled and
 * the pictogram and delete callbacks ignore input. onSave receives the selected day numbers (1 to
 * 7), the validated time value and the activities after the first-activity name fill-in.
 */
@Composable
fun RoutineEditorScreen(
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
    onDirtyChange: (Boolean) -> Unit = {}
) {
    // The key shared by the saveable state below. Editing a different routine (for example owner
    // "u1" with id "r2", giving "u1:r2") discards the old draft instead of carrying it over, and
    // every new routine shares "new".
    val identity = initialRoutine?.let { "${it.ownerUid}:${it.id}" } ?: "new"
    // The initial routine's dias as stored. Only taps on the day chips keep the list sorted.
    var days by rememberSaveable(identity) { mutableStateOf(initialRoutine?.dias ?: emptyList<Int>()) }
    // The time is kept in the form editableRoutineTime produces. This value is also the baseline
    // for the dirty check and for the forced error below.
    val initialTime = editableRoutineTime(initialRoutine?.horaInicio)
    var time by rememberSaveable(identity) { mutableStateOf(initialTime) }
    var showTimePicker by rememberSaveable(identity) { mutableStateOf(false) }
    // Starts with keyboard entry (TimeInput) rather than the clock face. The choice survives
    // closing and reopening the dialog because the dialog only reports toggles back here.
    var timePickerInputMode by rememberSaveable(identity) { mutableStateOf(true) }
    // A stored time that fails isPersistedRoutineTimeValid turns on error display immediately. The
    // user then sees the problem before touching the time.
    var timeValidationRequested by rememberSaveable(identity) {
        mutableStateOf(!isPersistedRoutineTimeValid(initialRoutine?.horaInicio))
    }
    // While an invalid stored time is still unchanged and non-empty, the error is forced even if
    // validateRoutineTime would accept its editable form. Picking a new time or clearing it with
    // "Quitar horario" leaves this branch.
    val timeValidation = if (
        time == initialTime &&
        initialRoutine?.horaInicio != null &&
        !isPersistedRoutineTimeValid(initialRoutine.horaInicio) &&
        time.isNotEmpty()
    ) {
        RoutineTimeValidation(error = "Ingresá una hora válida entre 00:00 y 23:59")
    } else validateRoutineTime(time)
    // A validation error is shown only after validation has been requested: by an invalid stored
    // time, by confirming the picker, or by a rejected save.
    val timeError = timeValidation.error.takeIf { timeValidationRequested && timeValidation.error != null }
    // The reference list that the dirty check compares activities against. A routine without
    // activities starts from one fresh draft activity whose steps are cleared. That gives the
    // editor one empty activity to add steps to.
    val baseline = rememberSaveable(identity, stateSaver = ActivitiesSaver) {
        mutableStateOf(initialRoutine?.actividades?.takeIf { it.isNotEmpty() } ?: listOf(newDraftActivity().copy(pasos = emptyList())))
    }
    // The working copy, seeded from baseline. Edits replace the whole list immutably, which lets
    // the equality checks for dirtiness and for ids work.
    var activities by rememberSaveable(identity, stateSaver = ActivitiesSaver) { mutableStateOf(baseline.value) }
    // target, deleting and addingTo use plain remember, not rememberSaveable. An open pictogram or
    // delete dialog therefore closes after recreation of saved state.
    var target by remember { mutableStateOf<Pair<String, String>?>(null) }
    var deleting by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Days are compared as sets, so [5, 1] against a stored [1, 5] is not a change. Name and
    // description are compared untrimmed, so a trailing space counts as an edit.
    val dirty =
        nombre != (initialRoutine?.nombre ?: "") ||
            descripcion != (initialRoutine?.descripcion ?: "") ||
            days.toSet() != (initialRoutine?.dias ?: emptyList()).toSet() ||
            time != initialTime ||
            activities != baseline.value
    // Runs on the first composition and again each time dirty flips. The caller hears about
    // transitions, not about every keystroke.
    LaunchedEffect(dirty) { onDirtyChange(dirty) }
    var addingTo by remember { mutableStateOf<String?>(null) }
    // Unlike the other saveable state, this is not keyed by identity. It holds one step id at a
    // time, and that step shows its name field.
    var editingStep by rememberSaveable { mutableStateOf<String?>(null) }
    // The description section starts open when the routine already has a description.
    var showDescription by rememberSaveable(identity) { mutableStateOf(descripcion.isNotBlank()) }
    var moreOptions by rememberSaveable(identity) { mutableStateOf(false) }
    // Organize mode starts on when there are several activities, since only then do activity names
    // matter.
    var organize by rememberSaveable(identity) { mutableStateOf(activities.size > 1) }
    // For a new routine only, a first activity with a blank name takes the trimmed routine name.
    // For example, " Mañana " gives "Mañana". This copy is what gets validated and saved; the
    // stored activities and the dirty check stay untouched.
    val prepared = activities.mapIndexed { index, activity ->
        if (initialRoutine == null && index == 0 && activity.nombre.isBlank()) {
            activity.copy(nombre = nombre.trim())
        } else {
            activity
        }
    }
    val palette = LocalHelpiPalette.current
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Back navigation is disabled while a save is in progress.
        HelpiBack("Rutinas", onBack, enabled = !sending)
        HelpiScreenHeader(
            title = if (initialRoutine == null) "Mi nueva rutina" else "Editar rutina",
            subtitle = "CREAR, PASO A PASO"
        )
        HelpiTextField(
            nombre,
            onNombreChange,
            "¿Cómo se llama?",
            Modifier.fillMaxWidth(),
            enabled = !sending
        )
        OutlinedButton(
            onClick = { showTimePicker = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !sending,
            shape = RoundedCornerShape(12.dp)
        ) {
            Icon(Icons.Rounded.Schedule, null)
            Spacer(Modifier.width(10.dp))
            // The time is shown by splitting it into two-character chunks. The picker's four-digit
            // form "0830" therefore reads "Horario: 08:30".
            Text(if (time.isBlank()) "Seleccionar horario · opcional" else "Horario: ${time.chunked(2).joinToString(":")}")
        }
        // Clearing sets the time to an empty string. That also takes it out of the forced-error
        // branch for invalid stored times.
        if (time.isNotBlank()) TextButton(onClick = { time = "" }, enabled = !sending) { Text("Quitar horario") }
        if (timeError != null) Text(timeError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("¿Qué días la vas a hacer?", style = MaterialTheme.typography.labelLarge)
            BoxWithConstraints {
                val labels = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
                // All days fit in one row only on wide screens without large font scaling
                val compact = maxWidth >= 336.dp && LocalDensity.current.fontScale <= 1.3f
                // In the narrow layout, the days split into Monday to Thursday on one row and
                // Friday to Sunday on another. Each chip takes equal weight within its row.
                val groups = if (compact) listOf(labels.indices.toList()) else listOf((0..3).toList(), (4..6).toList())
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    groups.forEach { group ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                            group.forEach { label ->
                                val day = label + 1
                                val selected = days.contains(day)
                                // Tapping toggles the day, and an added day is re-sorted into
                                // place. For example, [1, 5] plus Wednesday gives [1, 3, 5], and
                                // tapping Monday again gives [3, 5].
                                Surface(
                                    onClick = { days = if (days.contains(day)) days - day else (days + day).sorted() },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                        .semantics { contentDescription = labels[label]; this.selected = selected },
                                    enabled = !sending,
                                    shape = RoundedCornerShape(11.dp),
                                    color = if (selected) palette.surface else palette.background,
                                    border = BorderStroke(1.dp, palette.controlOutline)
                                ) { Text(labels[label], Modifier.padding(12.dp)) }
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Los pasos de mi rutina", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Counts steps across all activities, not just the visible first one.
            val stepCount = activities.sumOf { it.pasos.size }
            Text("$stepCount pasos", color = palette.supportingText, style = MaterialTheme.typography.bodySmall)
        }
        // Keying by activity id, and below by step id, keeps each text field's composition state
        // with its item when items are added or removed.
        activities.forEachIndexed { index, activity ->
            key(activity.id) {
                // In organize mode each activity gets a name field labelled with its 1-based
                // position. Renaming matches by id, so it cannot affect a neighbour.
                if (organize) {
                    HelpiTextField(
                        activity.nombre,
                        { activities = activities.map { item -> if (item.id == activity.id) item.copy(nombre = it) else item } },
                        "Actividad ${index + 1}",
                        Modifier.fillMaxWidth(),
                        enabled = !sending
                    )
                }
                activity.pasos.forEachIndexed { stepIndex, step ->
                    key(step.id) {
                        Surface(shape = RoundedCornerShape(14.dp), color = palette.elevated, border = BorderStroke(1.dp, palette.outline)) {
                            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Opens the pictogram picker for this exact step by storing
                                    // the activity and step id pair. It stays disabled when no
                                    // pictograms are loaded.
                                    Surface(
                                        onClick = { target = activity.id to step.id },
                                        modifier = Modifier.size(48.dp).semantics {
                                            contentDescription = "Cambiar pictograma de ${step.nombre}"
                                        },
                                        enabled = !sending && pictograms.isNotEmpty(),
                                        shape = RoundedCornerShape(11.dp),
                                        color = palette.auxiliary
                                    ) { Icon(Icons.Rounded.Schedule, null) }
                                    // Toggles this step's name editor. Opening one step closes
                                    // whichever step was open before, since editingStep holds a
                                    // single id.
                                    TextButton(
                                        onClick = { editingStep = if (editingStep == step.id) null else step.id },
                                        modifier = Modifier.weight(1f),
                                        enabled = !sending,
                                        contentPadding = PaddingValues(horizontal = 10.dp)
                                    ) { Text("Paso ${stepIndex + 1}") }
                                    // Deleting is allowed only if some other step in the same
                                    // activity has a non-blank name. A lone step, or one whose
                                    // siblings are all unnamed, cannot be removed.
                                    IconButton(
                                        onClick = { deleting = activity.id to step.id },
                                        enabled = !sending && activity.pasos.filterNot { it.id == step.id }.any { it.nombre.isNotBlank() }
                                    ) {
                                        Icon(Icons.Rounded.Delete, "Eliminar paso")
                                    }
                                }
                                // Steps without a name always show their editor, so a new blank
                                // step is immediately editable.
                                if (editingStep == step.id || step.nombre.isBlank()) {
                                    HelpiTextField(
                                        step.nombre,
                                        { name ->
                                            activities = activities.updateStep(activity.id, step.id) { it.copy(nombre = name) }
                                        },
                                        "Paso ${stepIndex + 1}",
                                        Modifier.fillMaxWidth(),
                                        enabled = !sending
                                    )
                                    TextButton(
                                        onClick = { target = activity.id to step.id },
                                        enabled = !sending && pictograms.isNotEmpty()
                                    ) { Text("Elegir pictograma") }
                                }
                            }
                        }
                    }
                }
                // With pictograms available, adding a step goes through the picker dialog. Without
                // them, it appends a blank step and opens its editor directly.
                OutlinedButton(
                    onClick = {
                        if (pictograms.isNotEmpty()) {
                            addingTo = activity.id
                        } else {
                            // The new step's orden is one past the activity's highest, or 0 for an
                            // empty activity. For example, steps with orden 0 and 3 give 4.
                            val step = newDraftStep(activity.pasos.maxOfOrNull { it.orden }?.plus(1) ?: 0)
                            activities = activities.map { item -> if (item.id == activity.id) item.copy(pasos = item.pasos + step) else item }
                            editingStep = step.id
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !sending,
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Agregar paso") }
            }
        }
        status?.let { HelpiMessage(it) }
        // A click with an invalid draft or time does not save. It only turns on error display, so
        // the time error can appear. Because the button is already disabled for a blank name or an
        // invalid draft, in practice this path is taken for a time error.
        HelpiButton(
            onClick = {
                if (prepared.validDraft() && timeValidation.error == null) onSave(days, timeValidation.value, prepared) else timeValidationRequested = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = nombre.isNotBlank() && prepared.validDraft() && !sending
        ) {
            Icon(Icons.Rounded.Check, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // A routine copied from a template saves under the label "Crear copia propia".
            Text(
                if (sending) "Guardando…"
                else if (initialRoutine?.tipo == "COPIA_PLANTILLA") "Crear copia propia"
                else "Guardar mi rutina"
            )
        }
        // Hides the description, organize and unpictured-step controls behind a toggle.
        TextButton(onClick = { moreOptions = !moreOptions }, enabled = !sending) { Text("Más opciones") }
        if (moreOptions) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = { showDescription = !showDescription }, enabled = !sending) { Text("Descripción") }
                TextButton(onClick = { organize = !organize }, enabled = !sending) { Text("Organizar") }
            }
            if (showDescription) {
                HelpiTextField(descripcion, onDescripcionChange, "Descripción (opcional)", Modifier.fillMaxWidth(), !sending, false)
            }
            if (organize) {
                // New activities get orden one past the current maximum. The -1 default gives 0
                // when the list is empty.
                OutlinedButton(
                    onClick = {
                        activities = activities + newDraftActivity((activities.maxOfOrNull { it.orden } ?: -1) + 1)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending
                ) { Text("Agregar actividad") }
            }
            // One button per activity appends a blank step without opening the pictogram picker,
            // and then opens that step for naming.
            activities.forEach { activity ->
                TextButton(
                    onClick = {
                        val step = newDraftStep((activity.pasos.maxOfOrNull { it.orden } ?: -1) + 1)
                        activities = activities.map { item -> if (item.id == activity.id) item.copy(pasos = item.pasos + step) else item }
                        editingStep = step.id
                    },
                    enabled = !sending
                ) { Text("Agregar paso sin pictograma") }
            }
        }
        Text(
            "Podés cambiarla cuando lo necesites.",
            Modifier.fillMaxWidth(),
            color = palette.supportingText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Confirming a time stores it, requests validation so any error shows at once, and closes the
    // dialog. Dismissing only closes it.
    if (showTimePicker) {
        RoutineTimePickerDialog(time, timePickerInputMode, { timePickerInputMode = it }, { showTimePicker = false }) { selected ->
            time = selected
            timeValidationRequested = true
            showTimePicker = false
        }
    }
    // Adds a step from a chosen pictogram to the activity in addingTo. The state is cleared only
    // by the dialog's dismiss callback, so the selection callback may fire more than once while it
    // is open.
    addingTo?.let { activityId ->
        SeleccionPictogramaDialog(
            pictograms,
            null,
            { ref ->
                val picto = pictograms.firstOrNull { it.id == ref }
                // Ignores selections while saving, and ignores refs that match no loaded
                // pictogram.
                if (!sending && picto != null) {
                    activities = activities.map { item ->
                        if (item.id == activityId) {
                            // A single untouched step is filled in instead of adding another one
                            val empty = item.pasos.singleOrNull()?.takeIf { it.nombre.isBlank() && it.pictogramaRef == null }
                            // The untouched step takes both the pictogram's name and its id. No
                            // second step is added.
                            if (empty != null) {
                                item.copy(pasos = listOf(empty.copy(nombre = picto.nombre, pictogramaRef = picto.id)))
                            } else {
                                // Otherwise the pictogram becomes a new step, with orden one past
                                // the activity's highest.
                                item.copy(
                                    pasos = item.pasos + newDraftStep((item.pasos.maxOfOrNull { it.orden } ?: -1) + 1)
                                        .copy(nombre = picto.nombre, pictogramaRef = picto.id)
                                )
                            }
                        } else {
                            item
                        }
                    }
                }
            },
            { addingTo = null }
        )
    }
    // Changes only the pictogram ref of the targeted step and keeps its name. The step's current
    // ref is passed so the dialog can show the existing choice.
    target?.let { (activityId, stepId) ->
        val step = activities.firstOrNull { it.id == activityId }?.pasos?.firstOrNull { it.id == stepId }
        SeleccionPictogramaDialog(
            pictograms,
            step?.pictogramaRef,
            { ref ->
                if (!sending) {
                    activities = activities.updateStep(activityId, stepId) { it.copy(pictogramaRef = ref) }
                }
            },
            { target = null }
        )
    }
    // The confirmation text is the step's name. A blank or missing name falls back to a note that
    // the routine itself changes only on save.
    deleting?.let { (activityId, stepId) ->
        val name = activities.firstOrNull { it.id == activityId }?.pasos?.firstOrNull { it.id == stepId }?.nombre ?: ""
        // Both confirm and cancel clear deleting, which closes this dialog. The buttons follow
        // !sending.
        HelpiConfirmation(
            "¿Eliminar este paso?",
            name.ifBlank { "Se quitará del borrador. La rutina no cambia hasta guardar." },
            "Eliminar",
            {
                // Removes only the matching step id within the matching activity, and only while
                // another named step remains there; other activities keep their steps.
                activities = activities.removeStep(activityId, stepId)
                deleting = null
            },
            { deleting = null },
            !sending
        )
    }
}

/**
 * Shows a Material3 time dialog seeded from the current time string. The caller owns the
 * keyboard/clock mode choice. Confirming returns the selection as four zero-padded digits in
 * 24-hour form. For example, 7:05 PM becomes "1905".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoutineTimePickerDialog(
    currentTime: String,
    inputMode: Boolean,
    onInputModeChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Takes the first two characters as the hour and falls back to 8 when they are missing or
    // outside 0..23. So an empty time opens at 08:00.
    val hour = currentTime.take(2).toIntOrNull()?.takeIf { it in 0..23 } ?: 8
    // Takes the last two characters as the minutes and falls back to 0 outside 0..59. For example,
    // "0861" opens at 08:00.
    val minute = currentTime.takeLast(2).toIntOrNull()?.takeIf { it in 0..59 } ?: 0
    // is24Hour only changes how the time is displayed. state.hour still reports 0..23, which keeps
    // the "%02d%02d" output in 24-hour form.
    val state = rememberTimePickerState(
        initialHour = hour,
        initialMinute = minute,
        is24Hour = false
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm("%02d%02d".format(state.hour, state.minute)) },
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Guardar horario") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cancelar") }
        },
        title = { Text("Horario de la rutina") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Elegí cuándo debería mostrarse.")
                // Both input styles share one state, so switching modes keeps the partly chosen
                // time.
                if (inputMode) TimeInput(state = state, modifier = Modifier.fillMaxWidth()) else TimePicker(state = state)
                TextButton(
                    onClick = { onInputModeChange(!inputMode) },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text(if (inputMode) "Elegir con reloj" else "Ingresar manualmente") }
            }
        }
    )
}

// Getters and setters for the editor's remembered values, plus the callbacks for saving,
// updating and deleting steps.

private var MutableState<List<Int>>.pDays: List<Int> get() = value; set(v) { value = v }
private var MutableState<String>.pTime: String get() = value; set(v) { value = v }
private var MutableState<Boolean>.pShowTimePicker: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pTimePickerInput: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pTimeValidation: Boolean get() = value; set(v) { value = v }
private val MutableState<List<Actividad>>.pBaseline: List<Actividad> get() = value
private var MutableState<List<Actividad>>.pActividades: List<Actividad> get() = value; set(v) { value = v }
private var MutableState<Pair<String, String>>.pTarget: Pair<String, String> get() = value; set(v) { value = v }
private var MutableState<Pair<String, String>?>.pDeleting: Pair<String, String>? get() = value; set(v) { value = v }
private var MutableState<String>.pAddingTo: String get() = value; set(v) { value = v }
private var MutableState<String>.pEditingStep: String get() = value; set(v) { value = v }
private var MutableState<Boolean>.pShowDescription: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pMoreOptions: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pOrganize: Boolean get() = value; set(v) { value = v }

private fun saveRoutine(
    timeValidation: RoutineTimeValidation,
    onSave: (List<Int>, String?, List<Actividad>) -> Unit,
    prepared: List<Actividad>,
    timeValidationRequested: MutableState<Boolean>,
    days: MutableState<List<Int>>,
) {
    timeValidationRequested.pTimeValidation = true
    if (timeValidation.error == null) onSave(days.pDays.sorted(), timeValidation.value, prepared)
}

private fun updateStepRef(sending: Boolean, activityId: String, stepId: String, actividades: MutableState<List<Actividad>>, ref: String) {
    if (sending) return
    actividades.pActividades = actividades.pActividades.updateStep(activityId, stepId) { it.copy(pictogramaRef = ref) }
}

private fun deleteStep(activityId: String, stepId: String, actividades: MutableState<List<Actividad>>, deleting: MutableState<Pair<String, String>?>) {
    actividades.pActividades = actividades.pActividades.removeStep(activityId, stepId)
    deleting.pDeleting = null
}

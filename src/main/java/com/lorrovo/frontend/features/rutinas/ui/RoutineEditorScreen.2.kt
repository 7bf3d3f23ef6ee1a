package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.runtime.MutableState
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.RoutineTimeValidation

// Getters and setters for the editor's remembered values, plus the callbacks for saving,
// updating and deleting steps.

private var MutableState<List<Int>>.pDays: List<Int> get() = value; set(v) { value = v }
private var MutableState<String>.pTime: String get() = value; set(v) { value = v }
private var MutableState<Boolean>.pShowTimePicker: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pTimePickerInput: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.pTimeValidation: Boolean get() = value; set(v) { value = v }
/**
 * Read-only: the baseline list has no setter here.
 */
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
    // Set even when the save is rejected, so the time error shows once a save has been tried.
    timeValidationRequested.pTimeValidation = true
    // Saves only when the time has no error; days go out in ascending order whatever order they
    // were picked, e.g. [5, 1, 3] becomes [1, 3, 5].
    if (timeValidation.error == null) onSave(days.pDays.sorted(), timeValidation.value, prepared)
}

private fun updateStepRef(sending: Boolean, activityId: String, stepId: String, actividades: MutableState<List<Actividad>>, ref: String) {
    // While sending, ref edits are dropped and the list stays as it was.
    if (sending) return
    actividades.pActividades = actividades.pActividades.updateStep(activityId, stepId) { it.copy(ref = ref) }
}

private fun deleteStep(activityId: String, stepId: String, actividades: MutableState<List<Actividad>>, deleting: MutableState<Pair<String, String>?>) {
    actividades.pActividades = actividades.pActividades.removeStep(activityId, stepId)
    // Clears the pending activity/step pair after the step is removed.
    deleting.pDeleting = null
}

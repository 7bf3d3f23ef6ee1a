/*
 * Holds the form state for creating or editing a personal routine with one editable activity, and
 * turns its free-text fields into a Rutina on save. Open or load fills the state from the
 * repository, and each update function changes one field. Save checks the input, builds the
 * routine, then either persists it or, when an existing routine gets a non-null notification
 * preview, keeps it in pendingRoutine until confirmNotificationUpdate is called. A successful
 * write stores the result in loaded, sets saved and the id in the state, and emits on savedEvents.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.domain.repository.NoopRoutineNotificationConfigRepository
import com.lorrovo.rutinas.domain.repository.RoutineNotificationConfigRepository
import com.lorrovo.rutinas.domain.repository.RutinaRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RutinaEditorViewModel @Inject constructor(
    private val repository: RutinaRepository,
    private val notificationConfigs: RoutineNotificationConfigRepository,
) : ViewModel() {
    /**
     * Passes a NoopRoutineNotificationConfigRepository as the notification source, for callers
     * that supply only the routine repository.
     */
    constructor(repository: RutinaRepository) : this(repository, NoopRoutineNotificationConfigRepository())

    private val _state = MutableStateFlow(RutinaEditorState())
    val state: StateFlow<RutinaEditorState> = _state.asStateFlow()
    /**
     * The buffer of one lets tryEmit succeed without suspending while a collector is busy. With no
     * replay, an event emitted while nobody collects is lost.
     */
    private val _savedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val savedEvents: SharedFlow<Unit> = _savedEvents.asSharedFlow()
    /**
     * Holds the built routine between save and confirmNotificationUpdate. It is cleared by
     * open(null) and when a confirmation starts.
     */
    private var pendingRoutine: Rutina? = null
    /**
     * The last routine read or persisted. Save reuses its activity and step ids only when its id
     * equals the state's id.
     */
    private var loaded: Rutina? = null
    private var saveJob: Job? = null

    /**
     * A null id resets the form to a blank new routine. Any other id delegates to load.
     */
    fun open(rutinaId: String?) {
        if (rutinaId == null) {
            pendingRoutine = null
            _state.value = RutinaEditorState()
        } else {
            load(rutinaId)
        }
    }

    fun updateNombre(value: String) = update { it.copy(nombre = value) }
    fun updateDescripcion(value: String) = update { it.copy(descripcion = value) }
    fun updateDias(value: String) = update { it.copy(dias = value) }
    fun updateHora(value: String) = update { it.copy(horaInicio = value) }
    fun updateActividad(value: String) = update { it.copy(actividad = value) }
    fun updatePasos(value: String) = update { it.copy(pasos = value) }
    fun updateSalteo(value: Boolean) = update { it.copy(salteoHabilitado = value) }

    fun load(id: String) {
        // Skips the reload when this id is already shown, so unsaved edits are kept. If the
        // repository returns null, the state stays as it was.
        if (_state.value.id == id) return
        viewModelScope.launch {
            repository.obtenerPorId(id)?.let { rutina ->
                loaded = rutina
                // Only the first activity is edited. Its steps are sorted by orden and written one
                // name per line, so orden 2 "B" and orden 1 "A" become "A\nB".
                val actividad = rutina.actividades.firstOrNull()
                _state.value = RutinaEditorState(
                    id = rutina.id,
                    nombre = rutina.nombre,
                    descripcion = rutina.descripcion.orEmpty(),
                    dias = rutina.dias.joinToString(","),
                    horaInicio = rutina.horaInicio.orEmpty(),
                    actividad = actividad?.nombre.orEmpty(),
                    pasos = actividad?.pasos?.sortedBy { it.orden }?.joinToString("\n") { it.nombre }.orEmpty(),
                    salteoHabilitado = rutina.salteoHabilitado,
                )
            }
        }
    }

    fun save() {
        val current = _state.value
        // Blank lines are dropped and names trimmed, so "  Lavar\n\n Secar " yields ["Lavar",
        // "Secar"].
        val steps = current.pasos.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (current.nombre.isBlank() || current.actividad.isBlank() || steps.isEmpty()) {
            // A validation failure only sets the error; no coroutine is launched.
            update { it.copy(error = "Completá el nombre, una actividad y al menos un paso.") }
            return
        }
        // A save still running ignores further taps, so a double tap does not create two routines.
        if (saveJob?.isActive == true) return
        saveJob = viewModelScope.launch {
            // The edited (first) activity keeps its id and the steps whose names remain, with their
            // fields; new steps get fresh ids, and each step's orden is its line index.
            val previa = loaded?.takeIf { it.id == current.id }
            // This list is mutable because each matched step is removed from it. Two lines with
            // the same name then claim two different earlier steps, in orden order.
            val previos = previa?.actividades?.firstOrNull()?.pasos.orEmpty().sortedBy { it.orden }.toMutableList()
            val actividadId = previa?.actividades?.firstOrNull()?.id ?: UUID.randomUUID().toString()
            val rutinaId = current.id ?: UUID.randomUUID().toString()
            // Dias keeps only numbers from 1 to 7, without duplicates and sorted, so "3, 9,x,1,3"
            // becomes [1, 3].
            val nueva = Rutina(
                id = rutinaId,
                tipo = TipoRutina.PERSONALIZADA,
                nombre = current.nombre.trim(),
                descripcion = current.descripcion.trim().ifBlank { null },
                dias = current.dias.split(",").mapNotNull { it.trim().toIntOrNull() }
                    .filter { it in 1..7 }.distinct().sorted(),
                horaInicio = current.horaInicio.trim().ifBlank { null },
                salteoHabilitado = current.salteoHabilitado,
                actividades = listOf(
                    Actividad(
                        id = actividadId,
                        rutinaId = rutinaId,
                        nombre = current.actividad.trim(),
                        orden = 0,
                        pasos = steps.mapIndexed { index, step ->
                            previos.firstOrNull { it.nombre == step }?.also { previos.remove(it) }?.copy(orden = index)
                                ?: Paso(UUID.randomUUID().toString(), actividadId, step, index, pictogramaRef = "local:default")
                        },
                    ),
                ),
            )
            // An existing routine keeps its type, state, version, dates and its other activities.
            val routine = previa?.copy(nombre = nueva.nombre, descripcion = nueva.descripcion, dias = nueva.dias, horaInicio = nueva.horaInicio,
                salteoHabilitado = nueva.salteoHabilitado,
                actividades = nueva.actividades.map { a -> previa.actividades.firstOrNull()?.copy(nombre = a.nombre, pasos = a.pasos) ?: a } + previa.actividades.drop(1)) ?: nueva
            // Existing routines may need their notification config reviewed before saving
            val preview = if (current.id == null) null else runCatching {
                // If previewUpdate throws, the preview becomes null and the routine is persisted
                // directly. A new routine never asks for a preview.
                notificationConfigs.previewUpdate(routine)
            }.getOrNull()
            if (preview != null) {
                pendingRoutine = routine
                update { it.copy(pendingNotificationUpdate = preview, error = null) }
            } else {
                persist(routine)
            }
        }
    }

    fun confirmNotificationUpdate(accepted: Boolean) {
        // Does nothing without both a pending routine and a preview. Clearing pendingRoutine
        // before launching means a second call cannot write the routine again.
        val routine = pendingRoutine ?: return
        val preview = _state.value.pendingNotificationUpdate ?: return
        pendingRoutine = null
        viewModelScope.launch {
            runCatching {
                // Chooses update or create by comparing the routine's id with the state's id at
                // the time this runs.
                val persisted = if (routine.id == _state.value.id) repository.actualizar(routine) else repository.crear(routine)
                // confirmUpdate runs after the write and inside the same runCatching. If it
                // throws, the error path runs even though the routine is already stored.
                notificationConfigs.confirmUpdate(preview, persisted, accepted)
                persisted
            }
                .onSuccess { persisted ->
                    loaded = persisted
                    // Taking the persisted id means the next save of this form updates the routine
                    // instead of creating a new one.
                    update { it.copy(id = persisted.id, pendingNotificationUpdate = null, saved = true, error = null) }
                    _savedEvents.tryEmit(Unit)
                }
                .onFailure { error ->
                    update { it.copy(pendingNotificationUpdate = null, error = error.message ?: "No se pudo actualizar el aviso.") }
                }
        }
    }

    private suspend fun persist(routine: Rutina) {
        runCatching {
            // Updates only when the state already has an id that matches. A new routine, whose
            // state id is null, goes to crear.
            if (routine.id == _state.value.id && _state.value.id != null) repository.actualizar(routine)
            else repository.crear(routine)
        }.onSuccess { persisted ->
            loaded = persisted
            update { it.copy(id = persisted.id, saved = true, error = null) }
            _savedEvents.tryEmit(Unit)
        }.onFailure { error ->
            update { it.copy(error = error.message ?: "No se pudo guardar la rutina.") }
        }
    }

    /**
     * Every field setter and every result path replaces the state through this function.
     */
    private fun update(change: (RutinaEditorState) -> RutinaEditorState) {
        _state.value = change(_state.value)
    }
}

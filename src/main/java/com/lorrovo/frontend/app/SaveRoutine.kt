/*
 * Persists the routine editor through RutinasRepository, turns the MutationResult into a status
 * message and, only on confirmation, reloads the list, resets the editor and opens the routines
 * tab. Every piece of UI state is a caller-owned MutableState passed in. The session identity is
 * read again after each suspending call, since a change while waiting means the holders now belong
 * to another account. Cancellation is rethrown, and any other exception leaves a retry message.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Saves the editor contents as an update of editingRoutine or as a new routine. Every UI write is
 * skipped once the current identity no longer matches savingIdentity.
 */
internal suspend fun saveRoutine(
    savingIdentity: String,
    repository: RutinasRepository,
    days: List<Int>,
    time: String?,
    activities: List<Actividad>,
    ownerUid: String,
    session: SessionProvider,
    editingRoutine: MutableState<Rutina?>,
    editorName: MutableState<String>,
    editorDescription: MutableState<String>,
    newRoutineId: MutableState<String>,
    status: MutableState<String?>,
    saving: MutableState<Boolean>,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
    nav: NavHostController,
    editorDirty: MutableState<Boolean>,
    accountRootRequest: MutableState<Int>
) {
    // The save was started by another session; leave the UI alone.
    if (session.identity() != savingIdentity) return
    try {
        val now = System.currentTimeMillis()
        val previous = editingRoutine.value
        // Copying keeps the id, owner, type and creation time. The version goes up locally only
        // when usesNotificationApi is false, so version 3 becomes 4 in that case and stays 3
        // otherwise.
        val save = if (previous != null) {
            previous.copy(
                nombre = editorName.value.trim(),
                descripcion = editorDescription.value.trim().ifBlank { null },
                dias = days,
                horaInicio = time,
                version = if (repository.usesNotificationApi) previous.version else previous.version + 1,
                fechaActualizacion = now,
                actividades = activities
            )
        } else {
            // newRoutineId is replaced only after a confirmed save, so a retry after a failed or
            // uncertain attempt sends the same id again.
            Rutina(
                id = newRoutineId.value,
                ownerUid = ownerUid,
                tipo = "PERSONALIZADA",
                nombre = editorName.value.trim(),
                descripcion = editorDescription.value.trim().ifBlank { null },
                dias = days,
                horaInicio = time,
                fechaCreacion = now,
                fechaActualizacion = now,
                actividades = activities
            )
        }
        // Template copies are personalized on the server instead of saved directly.
        val result = if (previous?.tipo == "COPIA_PLANTILLA") {
            // This path gets the untrimmed name and description and does not use the save object
            // built above.
            repository.personalizarPlantilla(previous.id, editorName.value, editorDescription.value, days, time, activities)
        } else {
            repository.guardar(save)
        }
        // Checked after the await, because the session may have changed while the request ran.
        if (session.identity() != savingIdentity) return
        when (result) {
            is MutationResult.Confirmed -> {
                status.value = if (previous?.tipo == "COPIA_PLANTILLA") "Se creó una copia propia de la plantilla." else "Rutina guardada."
                saving.value = false
                // refreshRoutines is awaited, which is why the identity is checked again before
                // the editor is reset.
                routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, savingIdentity)
                if (session.identity() != savingIdentity) return
                editingRoutine.value = null
                // Prepares a fresh id for the next new routine once this one is stored.
                newRoutineId.value = UUID.randomUUID().toString()
                editorDirty.value = false
                nav.openRoot(accountRootRequest, HelpiTab.ROUTINES)
            }
            is MutationResult.PendingDeletion -> {
                status.value = "La rutina quedó pendiente de eliminación."
                saving.value = false
            }
            is MutationResult.Offline -> {
                status.value = "Necesitás conexión para guardar."
                saving.value = false
            }
            is MutationResult.Uncertain -> {
                status.value = "No se pudo confirmar el guardado. Revisá el estado antes de intentar otra vez."
                saving.value = false
            }
            is MutationResult.Rejected -> {
                status.value = "No se guardó: ${result.statusCode}. Revisá permisos y datos."
                saving.value = false
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // save.
        throw exception
    } catch (_: Exception) {
        // The editor fields are left untouched, so the user's input stays available for another
        // attempt.
        if (session.identity() == savingIdentity) {
            status.value = "No pudimos guardar. Tus cambios siguen disponibles para reintentar."
        }
    } finally {
        // Runs on every exit, including early returns and cancellation, but writes only while the
        // saving session is still current.
        if (session.identity() == savingIdentity) saving.value = false
    }
}

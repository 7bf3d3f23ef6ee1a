/*
 * Deletes one routine using the same guard, request, identity recheck and status mapping as
 * archiveRoutine and duplicateRoutine. Of the three, only this one reloads the list on
 * PendingDeletion as well as on Confirmed, so a routine whose deletion waits for the current
 * execution still triggers a refresh.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Elimina la rutina. Si la eliminación se confirma o queda pendiente, recarga el listado;
 * en otro caso muestra un mensaje.
 */
internal suspend fun deleteRoutine(
  access: ExecutionAccessPolicy,
  repository: RutinasRepository,
  routine: Rutina,
  session: SessionProvider,
  visibleIdentityState: MutableState<String>,
  statusState: MutableState<String?>,
  routinesState: MutableState<List<Rutina>>,
  detailedRoutineState: MutableState<Rutina?>,
  nav: NavHostController,
) {
  val actor = session.identity()
  if (actor != visibleIdentityState.value || !access.canManage()) return
  // Shown while eliminar suspends; if the session changes mid-request, this message stays in
  // place.
  statusState.value = "Eliminando rutina…"
  val result = repository.eliminar(routine.id)
  // Ignorar el resultado si la sesión cambió mientras se esperaba la respuesta.
  if (session.identity() != actor) return
  when (result) {
    is MutationResult.Confirmed -> {
      statusState.value = "Rutina eliminada."
      routinesState.value =
        refreshRoutines(repository, session, routinesState, detailedRoutineState, nav, actor)
    }
    MutationResult.PendingDeletion -> {
      statusState.value = "Se eliminará al terminar la ejecución actual."
      // The refresh receives the actor captured before the request, not a fresh identity read.
      routinesState.value =
        refreshRoutines(repository, session, routinesState, detailedRoutineState, nav, actor)
    }
    // Offline, Uncertain and Rejected leave routinesState unchanged and only report.
    MutationResult.Offline -> statusState.value = "Necesitás conexión para eliminar."
    MutationResult.Uncertain ->
      statusState.value = "No se confirmó la eliminación. Revisá el estado antes de reintentar."
    is MutationResult.Rejected ->
      statusState.value = "No se pudo eliminar (HTTP ${result.statusCode})."
  }
}

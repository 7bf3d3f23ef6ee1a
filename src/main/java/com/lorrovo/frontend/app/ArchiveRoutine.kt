/*
 * Archives one routine and turns the repository's MutationResult into a status message, reloading
 * the routine list only when the archive is confirmed. The session identity is read once as actor.
 * It is checked against the identity shown on screen before the request and against the live
 * session after it, so a late response is dropped if the user changed in the meantime.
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
 * Archiva la rutina y, si el cambio se confirma, recarga el listado.
 */
internal suspend fun archiveRoutine(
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
  // Returns without any status message if the visible identity is stale or the policy denies
  // management.
  if (actor != visibleIdentityState.value || !access.canManage()) return
  statusState.value = "Archivando rutina…"
  val result = repository.archivar(routine.id)
  // Ignorar el resultado si la sesión cambió mientras se esperaba la respuesta.
  if (session.identity() != actor) return
  when (result) {
    is MutationResult.Confirmed -> {
      statusState.value =
        "Rutina archivada. La ejecución actual, si existe, conserva su versión inicial."
      routinesState.value =
        refreshRoutines(repository, session, routinesState, detailedRoutineState, nav, actor)
    }
    // Unlike deleteRoutine, a pending deletion here only sets a message and leaves the list as it
    // is.
    MutationResult.PendingDeletion ->
      statusState.value = "La rutina quedó pendiente de eliminación."
    MutationResult.Offline -> statusState.value = "Necesitás conexión para archivar."
    MutationResult.Uncertain ->
      statusState.value = "No se confirmó el archivado. Revisá el listado antes de reintentar."
    is MutationResult.Rejected ->
      statusState.value = "No se pudo archivar (HTTP ${result.statusCode})."
  }
}

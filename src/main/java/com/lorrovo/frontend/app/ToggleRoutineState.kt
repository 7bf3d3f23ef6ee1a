/*
 * Changes a routine's active flag remotely for the signed-in identity and reflects the outcome in
 * shared UI state. It posts a progress message, awaits the repository call, and only on
 * confirmation reloads the list through refreshRoutines. Every other result keeps the current list
 * and sets a message.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Confirmar primero el cambio de estado y recién refrescar después. */
internal suspend fun toggleRoutineState(
  access: ExecutionAccessPolicy,
  active: Boolean,
  repository: RutinasRepository,
  routine: Rutina,
  session: SessionProvider,
  visibleIdentityState: MutableState<String>,
  statusState: MutableState<String?>,
  routinesState: MutableState<List<Rutina>>,
  detailedRoutineState: MutableState<Rutina?>,
  nav: NavHostController,
) {
  // Captured before the suspending call so it can be compared with the identity afterwards.
  val actor = session.identity()
  // A mismatched identity or missing permission returns silently, without touching any state.
  if (actor != visibleIdentityState.value || !access.canManage()) return
  statusState.value = if (active) "Activando rutina…" else "Desactivando rutina…"
  val result = repository.cambiarEstado(routine.id, active)
  // Ignorar el resultado si la sesión cambió mientras se esperaba la respuesta.
  if (session.identity() != actor) return
  when (result) {
    is MutationResult.Confirmed -> {
      // Clears the progress message set before the call.
      statusState.value = null
      // The actor is passed so the refresh stays tied to the same identity.
      routinesState.value =
        refreshRoutines(repository, session, routinesState, detailedRoutineState, nav, actor)
    }
    MutationResult.PendingDeletion ->
      statusState.value = "La rutina quedó pendiente de eliminación."
    MutationResult.Offline -> statusState.value = "Necesitás conexión para cambiar el estado."
    MutationResult.Uncertain ->
      statusState.value = "No se confirmó el cambio. Revisá el estado remoto antes de reintentar."
    is MutationResult.Rejected ->
      statusState.value = "No se pudo cambiar el estado (HTTP ${result.statusCode})."
  }
}

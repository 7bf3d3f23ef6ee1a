/*
 * Asks the repository to activate or deactivate a routine and maps the returned `MutationResult`
 * to a status message. The request runs only when the session identity matches the identity shown
 * on screen and the access policy allows managing. Any result is discarded if the identity changed
 * during the suspending call. Only a confirmed change reloads the routine list.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

internal suspend fun toggleRoutine(
    access: ExecutionAccessPolicy,
    active: Boolean,
    repository: RutinasRepository,
    routine: Rutina,
    session: SessionProvider,
    visibleIdentity: MutableState<String>,
    status: MutableState<String?>,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
    nav: NavHostController
) {
    val actor = session.identity()
    // Silently does nothing for a stale screen identity or a user without manage rights, so no
    // request and no status text are produced.
    if (actor != visibleIdentity.value || !access.canManage()) return
    // The progress text is set before the suspending call, so it stays visible while the request
    // is pending.
    status.value = if (active) "Activando rutina…" else "Desactivando rutina…"
    val result = repository.cambiarEstado(routine.id, active)
    // The session may have changed while the request was in flight.
    if (session.identity() != actor) return
    when (result) {
        is MutationResult.Confirmed -> {
            status.value = null
            // The list is replaced only after confirmation, and `actor` is passed on to the
            // reload.
            routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, actor)
        }
        MutationResult.PendingDeletion -> status.value = "La rutina quedó pendiente de eliminación."
        MutationResult.Offline -> status.value = "Necesitás conexión para cambiar el estado."
        MutationResult.Uncertain -> status.value = "No se confirmó el cambio. Revisá el estado remoto antes de reintentar."
        is MutationResult.Rejected -> status.value = "No se pudo cambiar el estado (HTTP ${result.statusCode})."
    }
}

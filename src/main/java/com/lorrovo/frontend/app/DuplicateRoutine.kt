/*
 * Asks the repository to duplicate one routine and reports the outcome in the shared status state,
 * reloading the routine list only after a confirmed copy. Like the archive and delete routines, it
 * acts only when the session identity matches the visible one and management is allowed. It
 * discards the result if the identity changed during the request.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

internal suspend fun duplicateRoutine(
    access: ExecutionAccessPolicy,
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
    if (actor != visibleIdentity.value || !access.canManage()) return
    status.value = "Duplicando rutina…"
    val result = repository.duplicar(routine.id)
    // The session may have changed while the request was in flight.
    if (session.identity() != actor) return
    when (result) {
        is MutationResult.Confirmed -> {
            status.value = "Se creó una copia independiente."
            routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, actor)
        }
        // A pending deletion is only reported, and the list is not refreshed for it.
        MutationResult.PendingDeletion -> status.value = "La copia quedó pendiente de eliminación."
        MutationResult.Offline -> status.value = "Necesitás conexión para duplicar."
        // Uncertain and Rejected only report; Rejected embeds its status code, so a 403 shows as
        // "(HTTP 403)".
        MutationResult.Uncertain -> status.value = "No se pudo confirmar la copia. Revisá el listado antes de reintentar."
        is MutationResult.Rejected -> status.value = "No se pudo duplicar (HTTP ${result.statusCode})."
    }
}

package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

internal suspend fun deleteRoutine(
    access: ExecutionAccessPolicy, repository: RutinasRepository,
    routine: Rutina, session: SessionProvider,
    visibleIdentity: MutableState<String?>,
    status: MutableState<String>, routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>, nav: NavHostController
) {
    val actor = identity(session)
    if (actor != visibleIdentity.value || !access.canManage()) return
    status.value = "Eliminando rutina…"
    val result = repository.eliminar(routine.id)
    // Ignore the outcome if the session changed while the request was running.
    if (identity(session) != actor) return
    when (result) {
        is MutationResult.Confirmed -> {
            status.value = "Rutina eliminada."
            routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, actor)
        }
        MutationResult.PendingDeletion -> {
            status.value = "Se eliminará al terminar la ejecución actual."
            routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, actor)
        }
        MutationResult.Offline -> status.value = "Necesitás conexión para eliminar."
        MutationResult.Uncertain -> status.value = "No se confirmó la eliminación. Revisá el estado antes de reintentar."
        is MutationResult.Rejected -> status.value = "No se pudo eliminar (HTTP ${result.statusCode})."
    }
}

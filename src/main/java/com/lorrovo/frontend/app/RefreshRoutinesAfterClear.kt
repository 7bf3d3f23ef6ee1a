package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Cierra la ejecución actual, vuelve atrás y recarga las rutinas.
 *
 * Evita publicar resultados si la identidad de sesión cambió durante el await.
 */
internal suspend fun refreshRoutinesAfterClear(
    session: SessionProvider,
    executionManager: EjecucionManager,
    nav: NavHostController,
    currentExecution: MutableState<EjecucionSnapshot?>,
    repository: RutinasRepository,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
) {
    // Captured before any suspension so every later check compares against the account that
    // started this refresh.
    val actor = session.identity()
    // Without a signed user, the guest executions are cleared first.
    if (session.usuarioActual() == null) {
        executionManager.limpiarInvitado()
    }
    // If the account changed while guests were cleared, leave the execution, navigation and
    // routines untouched for the new session.
    if (session.identity() != actor) {
        return
    }
    // Cleared before popping so the previous screen never sees the finished execution.
    currentExecution.value = null
    nav.popBackStack()
    routines.value = refreshRoutines(repository, session, routines, detailedRoutine, nav, actor)
}

/*
 * Clears guest execution data when nobody is signed in. If the session identity still matches the
 * one read on entry, it then drops the current execution, pops the back stack and replaces the
 * routine list.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

internal suspend fun clearGuestAndRefreshAction(
    session: SessionProvider,
    executionManager: EjecucionManager,
    nav: NavHostController,
    currentExecution: MutableState<EjecucionSnapshot?>,
    repository: RutinasRepository,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
) {
    // Read before any suspension, so both the check below and refreshRoutines compare against the
    // identity at entry.
    val identidadEsperada = session.identity()
    // limpiarInvitado runs only when there is no current user. A signed-in user goes straight to
    // the identity check.
    if (session.usuarioActual() == null) {
        executionManager.limpiarInvitado()
    }
    // Se abandona si la sesión cambió durante la espera.
    if (session.identity() != identidadEsperada) return

    // Reached only when the identity is unchanged, so a new session's state is never wiped.
    currentExecution.value = null
    nav.popBackStack()
    routines.value =
        refreshRoutines(
            repository = repository,
            session = session,
            routines = routines,
            detailedRoutine = detailedRoutine,
            nav = nav,
            identidadEsperada = identidadEsperada,
        )
}

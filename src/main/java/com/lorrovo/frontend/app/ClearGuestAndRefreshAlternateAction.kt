/*
 * Follows an ordered, guarded sequence. The identity is taken on entry, guest data is cleared only
 * without a user, the session is checked again, and only then do the execution, navigation and
 * routine list change.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Clears the guest execution, leaves the current screen and refreshes the routine list.
 */
internal suspend fun clearGuestAndRefreshAlternateAction(
    session: SessionProvider,
    executionManager: EjecucionManager,
    nav: NavHostController,
    currentExecution: MutableState<EjecucionSnapshot?>,
    repository: RutinasRepository,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
) {
    // Captured before limpiarInvitado suspends, so a login or logout during that call can be
    // detected afterwards.
    val identidadEsperada = session.identity()
    // With a signed-in user nothing is cleared, but the screen is still left and the list still
    // refreshed.
    if (session.usuarioActual() == null) {
        executionManager.limpiarInvitado()
    }
    // Se abandona si la sesión cambió durante la espera.
    if (session.identity() != identidadEsperada) return

    // Placed after the identity check, so a session that changed mid-call keeps its execution and
    // back stack untouched.
    currentExecution.value = null
    nav.popBackStack()
    // refreshRoutines also receives identidadEsperada, and its result replaces the whole routine
    // list.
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

package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.RutinasResult
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/**
 * Loads the routines for the current session: clears guest executions in guest
 * mode, offers only the signed user's resumable execution, and publishes results
 * only while [identity] still matches.
 */
internal suspend fun loadRoutinesForSession(
    session: SessionProvider,
    executionManager: EjecucionManager,
    repository: RutinasRepository,
    status: MutableState<String?>,
    routines: MutableState<List<Rutina>>,
    pendingExecution: MutableState<EjecucionSnapshot?>,
) {
    // Taken before any suspension. Every publish below is checked against it, so another account's
    // results are dropped.
    val loadingActor = session.identity()
    status.value = "Cargando rutinas\u2026"
    if (session.modo() == ModoSesion.INVITADO) executionManager.limpiarInvitado()
    // Guest clearing can suspend, so the account is checked again before listing.
    if (session.identity() != loadingActor) return

    val result = repository.listar()
    // Drops a list that was loaded for an account that is no longer active.
    if (session.identity() != loadingActor) return
    when (result) {
        is RutinasResult.Success -> {
            routines.value = result.value
            // A null status clears the loading message after a fresh load. A failure leaves the
            // previous routines in place.
            status.value = if (result.fromCache) "Mostrando las rutinas descargadas en este dispositivo." else null
        }
        is RutinasResult.Failure -> status.value = result.message
    }

    // Only the active signed user's own snapshot may be offered to that account.
    val pending = session.usuarioActual()
        ?.takeIf { it.rol == Rol.USUARIO }
        ?.let { executionManager.reanudar(it.uid) }
    // reanudar can suspend, so the account is checked again. Guests and non-USUARIO roles publish
    // null, which clears any earlier offer.
    if (session.identity() == loadingActor) pendingExecution.value = pending
}

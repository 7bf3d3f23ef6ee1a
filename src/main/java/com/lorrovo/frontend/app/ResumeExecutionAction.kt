/*
 * Restores a saved execution for a signed-in user with the USUARIO role when none is already
 * shown. The result is published only if the session identity did not change while reanudar ran.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot

internal suspend fun resumeExecutionAction(
    session: SessionProvider,
    currentExecution: MutableState<EjecucionSnapshot?>,
    executionManager: EjecucionManager,
) {
    // An execution already on screen is never replaced.
    if (currentExecution.value != null) return

    val usuario = session.usuarioActual()
    // Guests and other roles return without calling reanudar.
    if (usuario == null || usuario.rol != Rol.USUARIO) return

    val identidadEsperada = session.identity()
    val ejecucionReanudada = executionManager.reanudar(usuario.uid)
    // Se descarta el resultado si la sesión cambió durante la espera.
    if (session.identity() == identidadEsperada) {
        currentExecution.value = ejecucionReanudada
    }
}

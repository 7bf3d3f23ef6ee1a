/*
 * Starts an execution of the given routine and, only when the session identity still matches the
 * actor, stores the snapshot and opens the execution screen. Any other failure becomes a status
 * message, and the busy flag is released at the end.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

import java.util.concurrent.CancellationException

internal suspend fun startRoutine(
    manager: EjecucionManager,
    routine: Rutina,
    actor: String,
    nav: NavHostController,
    session: SessionProvider,
    currentExecution: MutableState<EjecucionSnapshot?>,
    status: MutableState<String?>,
    executionBusy: MutableState<Boolean>,
) {
    try {
        val execution = manager.iniciar(routine)
        // `iniciar` suspends, so the session can change meanwhile, and results for a previous
        // actor must not reach the current UI.
        if (session.identity() == actor) {
            currentExecution.value = execution
            nav.navigate("ejecucion")
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a start
        // failure.
        throw error
    } catch (_: Exception) {
        if (session.identity() == actor) status.value = "No se pudo iniciar la rutina."
    } finally {
        // Runs on success, failure and cancellation, so the busy flag cannot stay set for the same
        // actor.
        if (session.identity() == actor) executionBusy.value = false
    }
}

/*
 * Renders the routine execution destination from shared MutableState fields passed in by the
 * caller, with no state of its own beyond them. Each change of the visible identity calls
 * resumeExecutionAction; EjecucionScreen is then drawn from the current snapshot. Next, previous
 * and pause go through updateExecution, which sets the busy flag, runs the suspend update in the
 * given scope and writes the result back only if the session identity has not changed. Back press,
 * back and exit launch their actions only while no update is running.
 */
package com.lorrovo.frontend.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.EjecucionScreen

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RutinasNavigationExecutionContent(
    private val session: SessionProvider,
    private val executionManager: EjecucionManager,
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val repository: RutinasRepository,
    private val detailedRoutine: MutableState<Rutina?>,
    private val visibleIdentity: MutableState<String>,
    private val access: ExecutionAccessPolicy,
    private val stepHelp: suspend (String) -> StepHelpContent,
    private val currentExecution: MutableState<EjecucionSnapshot?>,
    private val executionBusy: MutableState<Boolean>,
    private val routines: MutableState<List<Rutina>>,
    private val executionMessage: MutableState<String?>
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val currentVisibleIdentity = visibleIdentity.value

        // Keyed on the identity value, so the effect restarts (cancelling the previous run)
        // whenever visibleIdentity changes, not on every recomposition.
        LaunchedEffect(currentVisibleIdentity) {
            resumeExecutionAction(session, currentExecution, executionManager)
        }
        // With no snapshot the function returns before registering BackHandler or drawing the
        // screen, so system back is not intercepted here.
        val execution = currentExecution.value ?: return@invoke
            // BackHandler is always enabled, so a back press during a busy update is consumed and
            // does nothing.
            BackHandler { if (!executionBusy.value) scope.launch { clearGuestAndRefreshAction(session, executionManager, nav, currentExecution, repository, routines, detailedRoutine) } }
        // Ties the screen key to both session and run, e.g. identity "u1" and ejecucionId 42 give
        // "u1:42", so a new run or user yields a different key.
        val actionIdentity = "${session.identity()}:${execution.ejecucionId}"
        val busy = executionBusy.value
        val message = executionMessage.value
        EjecucionScreen(
            rutina = execution.rutina,
            pasoActual = execution.pasoActual,
            confirmados = execution.pasosConfirmados,
            finalizada = execution.finalizada,
            onNext = { updateExecution(access, scope, executionBusy, visibleIdentity, session, currentExecution, executionMessage) { advanceExecutionAction(executionManager, it) } },
            onPrevious = { updateExecution(access, scope, executionBusy, visibleIdentity, session, currentExecution, executionMessage) { rewindExecutionAction(executionManager, it) } },
            paused = execution.pausada,
            onTogglePause = { updateExecution(access, scope, executionBusy, visibleIdentity, session, currentExecution, executionMessage) { togglePauseExecutionAction(executionManager, it) } },
            onBack = { if (!executionBusy.value) scope.launch { clearGuestAndRefreshAlternateAction(session, executionManager, nav, currentExecution, repository, routines, detailedRoutine) } },
            onExit = { if (!executionBusy.value) scope.launch { refreshRoutinesAfterClear(session, executionManager, nav, currentExecution, repository, routines, detailedRoutine) } },
            busy = busy,
            onContacts = { nav.navigate("ayuda-contactos") },
            message = message,
            executionKey = actionIdentity,
            selectHelp = stepHelp
        )
    }

    // Runs an update on the current execution; results are only applied while the same session is still active.
    private fun updateExecution(
        access: ExecutionAccessPolicy,
        scope: CoroutineScope,
        executionBusy: MutableState<Boolean>,
        visibleIdentity: MutableState<String>,
        session: SessionProvider,
        currentExecution: MutableState<EjecucionSnapshot?>,
        executionMessage: MutableState<String?>,
        update: suspend (EjecucionSnapshot) -> EjecucionSnapshot
    ) {
        // Rejects the tap while another update is in flight, when the identity on screen differs
        // from the session's, or when the access policy refuses.
        if (executionBusy.value || visibleIdentity.value != session.identity() || !access.canExecute()) return
        val current = currentExecution.value ?: return
        // Captured before launching so each check inside the coroutine compares against the
        // identity that started the update.
        val actorIdentity = session.identity()
        // Set synchronously, before the coroutine starts, so a second tap in the same frame hits
        // the busy guard.
        executionBusy.value = true
        scope.launch {
            try {
                val updated = update(current)
                if (session.identity() == actorIdentity) {
                    currentExecution.value = updated
                    executionMessage.value = null
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope still propagates instead of being reported
                // as a failed change.
                throw e
            } catch (_: Exception) {
                // On failure the previous snapshot stays in currentExecution; only the message is
                // set.
                if (session.identity() == actorIdentity) executionMessage.value = "No se pudo confirmar el cambio. El paso sigue disponible."
            } finally {
                // Runs after success, failure or cancellation, but clears the flag only when the
                // identity still matches the one captured at launch.
                if (session.identity() == actorIdentity) executionBusy.value = false
            }
        }
    }

}

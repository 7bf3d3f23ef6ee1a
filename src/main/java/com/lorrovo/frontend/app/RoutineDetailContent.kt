/*
 * Shows the detail view for the routine held in detailedRoutine and turns each user action on it
 * into a state change or a coroutine launched in the given scope. The class holds MutableState
 * references to values that are shared with other screens. invoke reads them on every
 * recomposition. Editing writes straight into the editor state and then navigates. The other
 * actions hand the same state holders, the session, the access policy and the navigation
 * controller to top-level suspend helpers.
 */
package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.RoutineDetailScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own. Every field is injected, so a change made here appears wherever the
 * same MutableState is read.
 */
internal class RoutineDetailContent(
    private val editorDirty: MutableState<Boolean>, private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>, private val editorDescription: MutableState<String>,
    private val nav: NavHostController, private val scope: CoroutineScope,
    private val session: SessionProvider, private val visibleIdentity: MutableState<String>,
    private val access: ExecutionAccessPolicy, private val repository: RutinasRepository,
    private val detailedRoutine: MutableState<Rutina?>,
    private val executionManager: EjecucionManager,
    private val status: MutableState<String?>,
    private val routines: MutableState<List<Rutina>>,
    private val executionBusy: MutableState<Boolean>,
    private val currentExecution: MutableState<EjecucionSnapshot?>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When detailedRoutine is null, the fallback Text is shown instead of the screen.
        detailedRoutine.value?.let { routine ->
            val edit: (Rutina) -> Unit = { target -> editorDirty.value = false; editingRoutine.value = target; editorName.value = target.nombre; editorDescription.value = target.descripcion.orEmpty(); status.value = null; nav.navigate("editor") }
            val duplicate: (Rutina) -> Unit = { target -> scope.launch { duplicateRoutine(access, repository, target, session, visibleIdentity, status, routines, detailedRoutine, nav) } }
            val toggle: (Rutina, Boolean) -> Unit = { target, active -> scope.launch { toggleRoutine(access, active, repository, target, session, visibleIdentity, status, routines, detailedRoutine, nav) } }
            val archive: (Rutina) -> Unit = { target -> scope.launch { archiveRoutine(access, repository, target, session, visibleIdentity, status, routines, detailedRoutine, nav) } }
            val delete: (Rutina) -> Unit = { target -> scope.launch { deleteRoutine(access, repository, target, session, visibleIdentity, status, routines, detailedRoutine, nav) } }
            val start: (Rutina) -> Unit = { target ->
                // Only the identity currently shown may start an execution, and only one at a time
                if (!executionBusy.value && visibleIdentity.value == session.identity() && access.canExecute()) {
                    // The actor is captured when the user taps, not when the coroutine later runs.
                    val actor = session.identity()
                    // Set before launching, so further taps fail the busy check until
                    // startRoutine, which receives executionBusy, changes it.
                    executionBusy.value = true
                    scope.launch { startRoutine(executionManager, target, actor, nav, session, currentExecution, status, executionBusy) }
                }
            }
            // Start is enabled only while canExecute holds and no start is pending. Management is
            // allowed only with canManage and a routines entry matching both id and ownerUid.
            // Toggle passes false for state ACTIVA and true for any other state.
            RoutineDetailScreen(routine, access.canExecute() && !executionBusy.value, if (access.canManage()) routines.value.any { it.id == routine.id && it.ownerUid == routine.ownerUid } else false, { start(routine) }, { nav.popBackStack() }, { edit(routine) }, { duplicate(routine) }, { toggle(routine, routine.estado.name != "ACTIVA") }, { archive(routine) }, { delete(routine) }, status.value)
        } ?: Text("La rutina ya no está disponible.")
    }
}

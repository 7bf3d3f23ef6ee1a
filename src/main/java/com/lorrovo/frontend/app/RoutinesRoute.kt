/*
 * Shows the routines list as a navigation destination and connects its callbacks to UI state and
 * navigation shared with other screens. RoutinesRoute keeps only holders passed in by its caller.
 * Invoking it inside composition loads routines for the current session, then gives RutinasScreen
 * either the built-in templates or the loaded list. Each navigation callback first resets or fills
 * the editor, detail or execution state, so the destination screen reads values that are already
 * set. Duplicate, toggle, archive and delete run on the supplied coroutine scope instead of inside
 * composition.
 */
package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.RutinasScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class holds no state of its own. Every MutableState here is also read by other routes, so
 * what these callbacks write is what the editor, detail and execution screens show next.
 */
internal class RoutinesRoute(
    private val session: SessionProvider,
    private val executionManager: EjecucionManager,
    private val repository: RutinasRepository,
    private val templates: List<Rutina>,
    private val nav: NavHostController,
    private val access: ExecutionAccessPolicy,
    private val detailedRoutine: MutableState<Rutina?>,
    private val editorDirty: MutableState<Boolean>,
    private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>,
    private val editorDescription: MutableState<String>,
    private val scope: CoroutineScope,
    private val visibleIdentity: MutableState<String>,
    private val displayName: String?,
    private val accountRootRequest: MutableState<Int>,
    private val status: MutableState<String?>,
    private val routines: MutableState<List<Rutina>>,
    private val pendingExecution: MutableState<EjecucionSnapshot?>,
    private val currentExecution: MutableState<EjecucionSnapshot?>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The effect is keyed on the session identity, so it runs again only when the identity
        // changes, for example after a login or logout. A recomposition with the same identity
        // does not reload, and a change of identity during a load cancels the running coroutine.
        LaunchedEffect(session.identity()) {
            loadRoutinesForSession(
                session = session,
                executionManager = executionManager,
                repository = repository,
                status = status,
                routines = routines,
                pendingExecution = pendingExecution,
            )
        }
        // Guests only see the built-in templates
        val rutinas = if (session.modo() == ModoSesion.INVITADO) templates else routines.value
        // The session mode is checked twice, so guests get no status message as well as seeing
        // only the templates. History is passed as null when there is no current user.
        RutinasScreen(
            rutinas = rutinas,
            message = if (session.modo() == ModoSesion.INVITADO) null else status.value,
            onHistory = if (session.usuarioActual() == null) null else {
                { nav.navigate("historial") }
            },
            onOpen = {
                status.value = null
                detailedRoutine.value = it
                nav.navigate("detalle")
            },
            onCreate = {
                editorDirty.value = false
                editingRoutine.value = null
                editorName.value = ""
                editorDescription.value = ""
                status.value = null
                nav.navigate("editor")
            },
            canManage = access.canManage(),
            canExecute = access.canExecute(),
            pendingExecution = pendingExecution.value,
            onResume = {
                pendingExecution.value?.let {
                    // The pending snapshot is copied into currentExecution before navigating, so
                    // the execution screen starts from it. With nothing pending, the tap does
                    // nothing.
                    currentExecution.value = it
                    nav.navigate("ejecucion")
                }
            },
            onOpenPictograms = { nav.navigate("pictogramas") },
            onEdit = {
                editorDirty.value = false
                editingRoutine.value = it
                editorName.value = it.nombre
                editorDescription.value = it.descripcion.orEmpty()
                status.value = null
                nav.navigate("editor")
            },
            onDuplicate = { routine ->
                scope.launch {
                    // The click handler only starts a coroutine on the supplied scope and returns.
                    // The same arguments go to the archive and delete handlers below.
                    duplicateRoutine(access, repository, routine, session, visibleIdentity, status, routines, detailedRoutine, nav)
                }
            },
            onToggleState = { routine, enabled ->
                scope.launch {
                    // Toggle is the only action with an extra argument, the enabled flag the
                    // screen reports for the routine; it comes before the repository in the
                    // argument order.
                    toggleRoutine(access, enabled, repository, routine, session, visibleIdentity, status, routines, detailedRoutine, nav)
                }
            },
            onArchive = { routine ->
                scope.launch {
                    archiveRoutine(access, repository, routine, session, visibleIdentity, status, routines, detailedRoutine, nav)
                }
            },
            onDelete = { routine ->
                scope.launch {
                    deleteRoutine(access, repository, routine, session, visibleIdentity, status, routines, detailedRoutine, nav)
                }
            },
            onOpenTemplates = { nav.navigate("plantillas") { launchSingleTop = true } },
            displayName = displayName,
            onAccount = { nav.openRoot(accountRootRequest, HelpiTab.ACCOUNT) },
        )
    }
}

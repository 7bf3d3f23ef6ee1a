/*
 * Builds the navigation graph for the routines area and hosts it, starting at the routines list.
 * The class receives the controller, repositories, content lambdas and many MutableState holders.
 * Each route builds a destination object from the subset it needs and calls it with the route's
 * receiver scope and NavBackStackEntry. Holders such as editingRoutine, editorDirty or
 * currentExecution go to several destinations, so a write in one route is seen by the others.
 */
package com.lorrovo.frontend.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.ExecutionHistoryRepository
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

import kotlinx.coroutines.CoroutineScope

/**
 * Owns no state itself: every MutableState here comes from the caller and is only forwarded, so
 * the caller's instances are the ones the destinations read and write.
 */
class RutinasNavigationHost(
    private val nav: NavHostController,
    private val accountContent: @Composable (Int) -> Unit,
    private val accountRootRequest: MutableState<Int>,
    private val companionContent: (@Composable () -> Unit)?,
    private val session: SessionProvider,
    private val history: ExecutionHistoryRepository,
    private val executionManager: EjecucionManager,
    private val repository: RutinasRepository,
    private val templates: List<Rutina>,
    private val access: ExecutionAccessPolicy,
    private val detailedRoutine: MutableState<Rutina?>,
    private val editorDirty: MutableState<Boolean>,
    private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>,
    private val editorDescription: MutableState<String>,
    private val scope: CoroutineScope,
    private val visibleIdentity: MutableState<String>,
    private val displayName: String?,
    private val executionContactsContent: (@Composable () -> Unit)?,
    private val pictogramOwner: String?,
    private val personalDraftOwner: MutableState<String?>,
    private val personalDraftId: MutableState<String?>,
    private val personalDirty: MutableState<Boolean>,
    private val personalRepository: PersonalPictogramRepository,
    private val pictograms: List<Pictogram>,
    private val newRoutineId: MutableState<String>,
    private val stepHelp: suspend (String) -> StepHelpContent,
    private val status: MutableState<String?>,
    private val routines: MutableState<List<Rutina>>,
    private val pendingExecution: MutableState<EjecucionSnapshot?>,
    private val currentExecution: MutableState<EjecucionSnapshot?>,
    private val executionBusy: MutableState<Boolean>,
    private val pictogramError: MutableState<Pair<String?, String?>>,
    private val personalBusy: MutableState<Boolean>,
    private val discardOwner: MutableState<String?>,
    private val discardDestination: MutableState<HelpiTab?>,
    private val saving: MutableState<Boolean>,
    private val executionMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The builder lambda is recreated only when a key in this list changes by equality.
        // Parameters left out of the list, such as status, routines or executionMessage, stay as
        // captured by the composition that last built the lambda.
        val graph: NavGraphBuilder.() -> Unit = remember(
            accountContent, accountRootRequest, companionContent, session, history,
            nav, executionManager, repository, templates, access, detailedRoutine,
            editorDirty, editingRoutine, editorName, editorDescription, scope,
            visibleIdentity, displayName, executionContactsContent, pictogramOwner,
            personalDraftOwner, personalDraftId, personalDirty, personalRepository,
            pictograms, newRoutineId, stepHelp,
        ) {
            {
                // The same accountRootRequest holder also goes to the companion, help-contacts,
                // routines, pictogram and editor routes.
                composable("cuenta") { RutinasNavigationAccountEntry(accountContent, accountRootRequest)(this, it) }
                // companionContent may be null, and CompanionOrAccountContent receives the account
                // content and root request alongside it.
                composable("acompanante") {
                    CompanionOrAccountContent(
                        companionContent,
                        accountContent,
                        accountRootRequest,
                    )(this, it)
                }
                // The optional executionId query argument is null when navigating to plain
                // "historial", while "historial?executionId=42" yields the string "42".
                composable(
                    route = "historial?executionId={executionId}",
                    arguments = listOf(
                        navArgument("executionId") {
                            type = NavType.StringType
                            nullable = true
                            defaultValue = null
                        },
                    ),
                ) { ExecutionHistoryContent(history, nav, session)(this, it) }
                // This is the start destination. Only this route receives pendingExecution, while
                // currentExecution also goes to the detail, pictogram editor, editor and execution
                // routes.
                composable("rutinas") {
                    RoutinesRoute(
                        session, executionManager, repository, templates, nav, access,
                        detailedRoutine, editorDirty, editingRoutine, editorName,
                        editorDescription, scope, visibleIdentity, displayName,
                        accountRootRequest, status, routines, pendingExecution,
                        currentExecution,
                    )(this, it)
                }
                // Shares the editor holders (editingRoutine, editorName, editorDescription,
                // editorDirty) with the routines, templates, pictogram editor and editor routes.
                composable("detalle") {
                    RoutineDetailContent(
                        editorDirty, editingRoutine, editorName, editorDescription, nav,
                        scope, session, visibleIdentity, access, repository,
                        detailedRoutine, executionManager, status, routines,
                        executionBusy, currentExecution,
                    )(this, it)
                }
                // executionContactsContent may be null, and the route also gets the account
                // content and root request.
                composable("ayuda-contactos") {
                    HelpContactsRoute(
                        nav,
                        executionContactsContent,
                        accountContent,
                        accountRootRequest,
                    )(this, it)
                }
                // Gets the fixed templates list, the editor holders and detailedRoutine, but no
                // repository.
                composable("plantillas") {
                    RutinasPlantillasContent(
                        access, editorDirty, editingRoutine, editorName,
                        editorDescription, nav, templates, detailedRoutine, status,
                    )(this, it)
                }
                // The personal-draft holders passed here are the same instances that the pictogram
                // editor and routine editor use. pictogramError reaches only this route.
                composable("pictogramas") {
                    PictogramLibraryEntry(
                        pictogramOwner, pictograms, accountRootRequest, nav,
                        pictogramError, personalDraftOwner, personalDraftId,
                        personalDirty, scope, personalRepository, personalBusy,
                    )(this, it)
                }
                // Gets both the personal-draft and the routine-editor holders, plus discardOwner,
                // discardDestination and saving, which it shares only with the routine editor.
                composable("pictograma-editor") {
                    PictogramEditorRoute(
                        nav, personalDirty, session, personalDraftOwner,
                        personalDraftId, scope, personalRepository,
                        editorDirty, editingRoutine, editorName, editorDescription,
                        executionManager, accountRootRequest, pictogramOwner,
                        personalBusy, discardOwner, discardDestination, saving,
                        executionBusy, currentExecution,
                    )(this, it)
                }
                // Only this route gets newRoutineId, and it is rendered through its Content member
                // instead of being invoked.
                composable("editor") {
                    RutinaEditorRoute(
                        session, repository, access, pictograms, personalRepository,
                        executionManager, nav, routines, detailedRoutine, editingRoutine,
                        editorName, editorDescription, saving, status, newRoutineId,
                        editorDirty, executionBusy, visibleIdentity, currentExecution, scope,
                        discardDestination, discardOwner, personalBusy, personalDraftId,
                        personalDraftOwner, personalDirty, accountRootRequest,
                    ).Content(this, it)
                }
                // Only this route gets stepHelp and executionMessage. The destination is the
                // receiver of with, and invoke is called there with the back-stack entry.
                composable("ejecucion") {
                    with(RutinasNavigationExecutionContent(
                        session, executionManager, scope, nav, repository,
                        detailedRoutine, visibleIdentity, access, stepHelp,
                        currentExecution, executionBusy, routines, executionMessage,
                    )) { invoke(it) }
                }
            }
        }
        // startDestination must name a route registered in graph; "rutinas" is registered, so the
        // routines list appears first. The padding applies to the host, so every destination gets
        // the same inset.
        NavHost(navController = nav, startDestination = "rutinas", modifier = Modifier.padding(padding), builder = graph)
    }
}

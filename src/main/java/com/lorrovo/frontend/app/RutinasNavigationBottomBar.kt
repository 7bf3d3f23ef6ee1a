/*
 * Picks which bottom tab to highlight from the current navigation route, then gives the bar a
 * tab-tap callback that forwards the chosen tab to leaveFor. Every piece of shared state that
 * leaveFor needs is held here as a MutableState passed in by the caller. The class only reads and
 * forwards that state, so the same holders stay shared with whatever else uses them. The callback
 * is remembered across recompositions and is built again only when one of its key objects changes.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.design.HelpiBottomBar
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the bottom bar for the current route and sends tab taps through leaveFor,
 * which is given all the draft, busy, saving and execution state.
 */
internal class RutinasNavigationBottomBar(
    private val route: String?,
    private val nav: NavHostController,
    private val personalDirty: MutableState<Boolean>,
    private val session: SessionProvider,
    private val personalDraftOwner: MutableState<String?>,
    private val personalDraftId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val personalRepository: PersonalPictogramRepository,
    private val editorDirty: MutableState<Boolean>,
    private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>,
    private val editorDescription: MutableState<String>,
    private val executionManager: EjecucionManager,
    private val accountRootRequest: MutableState<Int>,
    private val personalBusy: MutableState<Boolean>,
    private val discardOwner: MutableState<String?>,
    private val discardDestination: MutableState<HelpiTab?>,
    private val saving: MutableState<Boolean>,
    private val executionBusy: MutableState<Boolean>,
    private val currentExecution: MutableState<EjecucionSnapshot?>
) {
    /**
     * Each composition works out the highlighted tab again from the route this instance was built
     * with, so the highlight always matches that route.
     */
    @Composable
    operator fun invoke() {
            // Several routes share a tab. For example, "acompanante" highlights ACCOUNT like
            // "cuenta", and "pictograma-editor" highlights PICTOGRAMS like "pictogramas". Any
            // other route, including a null one, falls back to ROUTINES.
            val tab = when (route) {
                "cuenta" -> HelpiTab.ACCOUNT
                "pictograma-editor" -> HelpiTab.PICTOGRAMS
                "acompanante" -> HelpiTab.ACCOUNT
                "pictogramas" -> HelpiTab.PICTOGRAMS
                else -> HelpiTab.ROUTINES
            }
            // The remembered tab callback is rebuilt whenever one of its inputs changes.
            val callback: (HelpiTab) -> Unit = remember(
                nav, personalDirty, session, personalDraftOwner, personalDraftId, scope,
                personalRepository, editorDirty, editingRoutine, editorName, editorDescription,
                executionManager, accountRootRequest,
            ) {
                { target ->
                    leaveFor(
                        nav, scope, personalBusy, personalDirty, session, discardOwner,
                        discardDestination, personalDraftOwner, personalDraftId, personalRepository,
                        saving, editorDirty, editingRoutine, editorName, editorDescription,
                        executionBusy, executionManager, currentExecution, accountRootRequest, target
                    )
                }
            }
            // The bar gets the tab to highlight and the callback. A tap hands the tapped tab to
            // leaveFor as its last argument, and leaveFor decides what follows.
            HelpiBottomBar(tab, callback)
    }
}

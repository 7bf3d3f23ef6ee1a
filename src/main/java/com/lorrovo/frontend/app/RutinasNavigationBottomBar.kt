package com.lorrovo.frontend.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the bottom bar for the current route and sends tab taps through rutinasNavigationLeaveFor,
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
    private val editingRoutine: MutableState<Rutina>,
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        sourceInformation(p1, "C312@15534L24,305@15206L367:RutinasNavigation.kt#te1i9k")
        // Low two bits equal to 2 mean no input changed, so while the composer is skipping the
        // previous output is kept.
        if (p2 and 3 == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1145375273, p2, -1,
                    "com.lorrovo.frontend.app.RutinasNavigation.<anonymous>.<anonymous> (RutinasNavigation.kt:305)"
                )
            }
            // Account and companion routes both highlight ACCOUNT, and both pictogram routes
            // highlight PICTOGRAMS. A null or unknown route falls back to ROUTINES.
            val tab = when (route) {
                "cuenta" -> HelpiTab.ACCOUNT
                "pictograma-editor" -> HelpiTab.PICTOGRAMS
                "acompanante" -> HelpiTab.ACCOUNT
                "pictogramas" -> HelpiTab.PICTOGRAMS
                else -> HelpiTab.ROUTINES
            }
            // The remember lookup gets its own replace group so its slot stays tied to this call
            // site.
            p1.startReplaceGroup(-782060964)
            sourceInformation(p1, "CC(remember):RutinasNavigation.kt#9igjgp")
            // The remembered tab callback is rebuilt whenever one of its inputs changes.
            val invalid = p1.changedInstance(nav) or p1.changed(personalDirty) or
                p1.changedInstance(session) or p1.changed(personalDraftOwner) or
                p1.changed(personalDraftId) or p1.changedInstance(scope) or
                p1.changedInstance(personalRepository) or p1.changed(editorDirty) or
                p1.changed(editingRoutine) or p1.changed(editorName) or
                p1.changed(editorDescription) or p1.changedInstance(executionManager) or
                p1.changed(accountRootRequest)
            val remembered = p1.rememberedValue()
            val value: Any?
            if (!invalid && remembered !== Composer.Empty) {
                value = remembered
            } else {
                val onTabSelected: (HelpiTab) -> Unit = { target ->
                    rutinasNavigationLeaveFor(
                        nav, scope, personalBusy, personalDirty, session, discardOwner,
                        discardDestination, personalDraftOwner, personalDraftId, personalRepository,
                        saving, editorDirty, editingRoutine, editorName, editorDescription,
                        executionBusy, executionManager, currentExecution, accountRootRequest, target
                    )
                }
                value = onTabSelected
                p1.updateRememberedValue(value)
            }
            // This slot only ever receives the lambda stored above, so the cast holds.
            @Suppress("UNCHECKED_CAST")
            val callback = value as (HelpiTab) -> Unit
            p1.endReplaceGroup()
            // Passing 0 leaves HelpiBottomBar to compare tab and callback itself.
            HelpiBottomBar(tab, callback, p1, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

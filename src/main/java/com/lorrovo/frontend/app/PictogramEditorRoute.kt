/*
 * Builds the composable route for the personal pictogram editor, showing the draft whose owner and
 * id are held in shared state. The constructor's MutableState holders are read and written by the
 * route's callbacks. The system back gesture and the editor's own back button both call leaveFor
 * with the same arguments and HelpiTab.PICTOGRAMS as the destination. The editor reports its dirty
 * and busy flags through onState into personalDirty and personalBusy. A save goes to
 * closePersonalEditorIfCurrent, which clears the draft state and opens the pictograms root only if
 * that draft is still the open one.
 */
package com.lorrovo.frontend.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.PersonalPictogramEditorScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the MutableState holders themselves, not their values, so each callback reads and writes
 * whatever state is current when it runs rather than state copied at construction.
 */
internal class PictogramEditorRoute(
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
    private val pictogramOwner: String?,
    private val personalBusy: MutableState<Boolean>,
    private val discardOwner: MutableState<String?>,
    private val discardDestination: MutableState<HelpiTab?>,
    private val saving: MutableState<Boolean>,
    private val executionBusy: MutableState<Boolean>,
    private val currentExecution: MutableState<EjecucionSnapshot?>,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function from the
     * navigation graph, for example route(animatedScope, entry).
     */
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Read once per composition, so the onSaved lambda below keeps the owner and id of the
        // draft this editor was opened for, even after the state changes.
        val owner = personalDraftOwner.value
        val id = personalDraftId.value
        // Registered before the early return below, so the system back gesture is intercepted and
        // sent to leaveFor even when no editor is drawn because the draft is missing or belongs to
        // another owner.
        BackHandler {
            leaveFor(
                nav = nav,
                scope = scope,
                personalBusy = personalBusy,
                personalDirty = personalDirty,
                session = session,
                discardOwner = discardOwner,
                discardDestination = discardDestination,
                personalDraftOwner = personalDraftOwner,
                personalDraftId = personalDraftId,
                personalRepository = personalRepository,
                saving = saving,
                editorDirty = editorDirty,
                editingRoutine = editingRoutine,
                editorName = editorName,
                editorDescription = editorDescription,
                executionBusy = executionBusy,
                executionManager = executionManager,
                currentExecution = currentExecution,
                accountRootRequest = accountRootRequest,
                destination = HelpiTab.PICTOGRAMS,
            )
        }
        // Draws nothing when either part of the draft key is null or the draft's owner differs
        // from pictogramOwner. For example, a draft owner "a" with pictogramOwner "b" returns
        // here, and only the back handler stays active.
        if (owner == null || id == null || owner != pictogramOwner) return
        // Keying on both values makes Compose drop the editor's remembered state and rebuild it
        // when the owner or the draft id changes. This stops a newly opened draft from starting
        // with the previous draft's in-memory edits.
        key(owner, id) {
            // The onSaved lambda passes the owner and id captured above, so the check in
            // closePersonalEditorIfCurrent compares them with the current state. The onState
            // lambda overwrites both flags on every report from the editor.
            PersonalPictogramEditorScreen(
                owner = owner,
                draftId = id,
                repository = personalRepository,
                onBack = {
                    leaveFor(
                        nav = nav,
                        scope = scope,
                        personalBusy = personalBusy,
                        personalDirty = personalDirty,
                        session = session,
                        discardOwner = discardOwner,
                        discardDestination = discardDestination,
                        personalDraftOwner = personalDraftOwner,
                        personalDraftId = personalDraftId,
                        personalRepository = personalRepository,
                        saving = saving,
                        editorDirty = editorDirty,
                        editingRoutine = editingRoutine,
                        editorName = editorName,
                        editorDescription = editorDescription,
                        executionBusy = executionBusy,
                        executionManager = executionManager,
                        currentExecution = currentExecution,
                        accountRootRequest = accountRootRequest,
                        destination = HelpiTab.PICTOGRAMS,
                    )
                },
                onSaved = {
                    closePersonalEditorIfCurrent(
                        owner = owner,
                        id = id,
                        session = session,
                        personalDraftId = personalDraftId,
                        personalDraftOwner = personalDraftOwner,
                        personalDirty = personalDirty,
                        personalBusy = personalBusy,
                        nav = nav,
                        accountRootRequest = accountRootRequest,
                    )
                },
                onState = { dirty, busy ->
                    personalDirty.value = dirty
                    personalBusy.value = busy
                },
            )
        }
    }

    /** Clears the personal draft state and returns to the pictograms root if the saved draft is still the open one. */
    private fun closePersonalEditorIfCurrent(
        owner: String,
        id: String,
        session: SessionProvider,
        personalDraftId: MutableState<String?>,
        personalDraftOwner: MutableState<String?>,
        personalDirty: MutableState<Boolean>,
        personalBusy: MutableState<Boolean>,
        nav: NavHostController,
        accountRootRequest: MutableState<Int>,
    ) {
        // Compares against the current session owner and the current draft id, not the captured
        // values alone, so a late onSaved callback from an editor that is no longer open leaves the
        // newer draft untouched.
        if (session.personalOwner() == owner && personalDraftId.value == id) {
            // Reached only when the guard passes. Setting the id to null here means a second
            // onSaved for the same draft fails the personalDraftId check and does nothing.
            personalDraftOwner.value = null
            personalDraftId.value = null
            // Both flags are reset along with the ids, so no dirty or busy flag from the closed
            // draft remains set in the shared state.
            personalDirty.value = false
            personalBusy.value = false
            // Runs only after every piece of draft state has been cleared, so the route never
            // opens the root while the closed draft is still recorded as open.
            nav.openRoot(accountRootRequest, HelpiTab.PICTOGRAMS)
        }
    }
}

/*
 * Shows the routine editor and connects it to shared editor state, saving and leaving. All state
 * comes in as MutableState holders, so whatever this route writes is seen by every other holder of
 * the same objects. The screen's edits go into the name, description and dirty holders. A save is
 * checked on the UI thread and then handed to saveRoutine on the given scope. The system back
 * gesture and the screen's back button both call leaveFor with the same arguments and the ROUTINES
 * tab, so both ways out behave the same.
 */
package com.lorrovo.frontend.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.isPersistedRoutineTimeValid
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.RutinaEditorScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own beyond the constructor references, and Content must be called from
 * composition.
 */
internal class RutinaEditorRoute(
    private val session: SessionProvider,
    private val repository: RutinasRepository,
    private val access: ExecutionAccessPolicy,
    private val pictograms: List<Pictogram>,
    private val personalRepository: PersonalPictogramRepository,
    private val executionManager: EjecucionManager,
    private val nav: NavHostController,
    private val routines: MutableState<List<Rutina>>,
    private val detailedRoutine: MutableState<Rutina?>,
    private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>,
    private val editorDescription: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val newRoutineId: MutableState<String>,
    private val editorDirty: MutableState<Boolean>,
    private val executionBusy: MutableState<Boolean>,
    private val visibleIdentity: MutableState<String>,
    private val currentExecution: MutableState<EjecucionSnapshot?>,
    private val scope: CoroutineScope,
    private val discardDestination: MutableState<HelpiTab?>,
    private val discardOwner: MutableState<String?>,
    private val personalBusy: MutableState<Boolean>,
    private val personalDraftId: MutableState<String?>,
    private val personalDraftOwner: MutableState<String?>,
    private val personalDirty: MutableState<Boolean>,
    private val accountRootRequest: MutableState<Int>,
) {
    /**
     * Recomposes when editorName, editorDescription, saving, status or editingRoutine change,
     * because their values are read here.
     */
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Read on every composition; the onSave lambda captures the ownerUid computed from this
        // value.
        val currentUser = session.usuarioActual()
        // A tutor edits the routines of the user in their care; a user edits their own.
        val ownerUid = when (currentUser?.rol) {
            Rol.TUTOR -> currentUser?.usuarioACargoUid
            Rol.USUARIO -> currentUser?.uid
            // With no signed-in user, or a tutor whose usuarioACargoUid is null, ownerUid is null
            // and onSave refuses to save with the owner message.
            null -> null
        }
        // Intercepts system back so leaving goes through leaveFor instead of a plain pop. leaveFor
        // receives the busy and dirty flags of the editor, the personal draft and the execution.
        BackHandler {
            leaveFor(
                destination = HelpiTab.ROUTINES,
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
            )
        }
        // Name and description are hoisted: the screen only reports changes, and the holders keep
        // the values across recompositions.
        RutinaEditorScreen(
            nombre = editorName.value,
            descripcion = editorDescription.value,
            onNombreChange = { editorName.value = it },
            onDescripcionChange = { editorDescription.value = it },
            onSave = { dias, hora, pasos ->
                if (!saving.value && visibleIdentity.value == session.identity() && access.canManage()) {
                    // Reached only when no save is running, the identity on screen still equals
                    // the session's, and the policy allows managing. The time is checked before
                    // the owner, so an invalid hour with a missing owner reports the time message.
                    if (!isPersistedRoutineTimeValid(hora)) {
                        status.value = "Ingresá una hora válida entre 00:00 y 23:59"
                    } else if (ownerUid.isNullOrBlank()) {
                        status.value = "No se encontró la cuenta propietaria de la rutina."
                    } else {
                        // Captured before launching so saveRoutine can tell whether the same
                        // identity is still signed in after its suspending work.
                        val savingIdentity = session.identity()
                        // Set synchronously before launch, so a second tap that arrives before the
                        // coroutine starts fails the saving check and gets the refusal message
                        // instead of a second save.
                        saving.value = true
                        status.value = "Guardando en Firestore…"
                        scope.launch {
                            // saveRoutine applies results only while the same identity is still
                            // signed in, and clears the saving state on every exit.
                            saveRoutine(
                                savingIdentity, repository, dias, hora, pasos, ownerUid, session,
                                editingRoutine, editorName, editorDescription, newRoutineId, status,
                                saving, routines, detailedRoutine, nav, editorDirty, accountRootRequest,
                            )
                        }
                    }
                } else {
                    // The guard failed, for example during a save, after an identity change or
                    // without manage rights. Only the status changes, and nothing is written.
                    status.value = "No podés guardar en este momento."
                }
            },
            sending = saving.value,
            status = status.value,
            initialRoutine = editingRoutine.value,
            pictograms = pictograms,
            onBack = {
                leaveFor(
                    destination = HelpiTab.ROUTINES,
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
                )
            },
            onDirtyChange = { editorDirty.value = it },
        )
    }
}

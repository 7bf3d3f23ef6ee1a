/*
 * Shows the pictogram library for one navigation entry and wires its back and create actions to
 * navigation and to draft state shared with other screens. Back goes to the routines tab at the
 * account root. Create hands the current draft state to the discard helper, then claims the draft
 * slots for the chosen owner and opens the editor.
 */
package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.ui.BibliotecaPictogramasScreen
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal class PictogramLibraryEntry(
    private val pictogramOwner: String?,
    private val pictograms: List<Pictogram>,
    private val accountRootRequest: MutableState<Int>,
    private val nav: NavHostController,
    private val pictogramError: MutableState<Pair<String?, String?>>,
    private val personalDraftOwner: MutableState<String?>,
    private val personalDraftId: MutableState<String?>,
    private val personalDirty: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val personalRepository: PersonalPictogramRepository,
    private val personalBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keying on the owner resets whatever the screen remembers when the owner changes.
        key(pictogramOwner) {
            val errorMessage = pictogramError.value.second
            // Creating is offered only with a known owner; with a null owner onCreate is
            // null.
            BibliotecaPictogramasScreen(
                pictograms = pictograms,
                onBack = {
                    nav.openRoot(accountRootRequest, HelpiTab.ROUTINES)
                },
                onCreate = pictogramOwner?.let { owner ->
                    {
                        discardPersonalDraftAndNavigate(owner)
                    }
                },
                // The error is shown only when it belongs to the current owner.
                message = errorMessage.takeIf { pictogramError.value.first == pictogramOwner }
            )
        }
    }

    /**
     * The order matters: the helper receives the draft holders while they still describe the
     * previous draft, and only afterwards are they overwritten for the new one.
     */
    private fun discardPersonalDraftAndNavigate(owner: String) {
        rutinasNavigationDiscardPersonalDraft(
            scope = scope,
            draftOwner = personalDraftOwner,
            draftId = personalDraftId,
            draftDirty = personalDirty,
            actionBusy = personalBusy,
            repository = personalRepository,
        )
        personalDraftOwner.value = owner
        // A random UUID gives each newly started draft its own id.
        personalDraftId.value = UUID.randomUUID().toString()
        // launchSingleTop keeps a repeated tap from stacking a second editor when it is already on
        // top.
        nav.navigate("pictograma-editor") { launchSingleTop = true }
    }
}

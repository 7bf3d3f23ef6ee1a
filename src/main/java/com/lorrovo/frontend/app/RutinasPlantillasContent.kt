/*
 * Builds the callbacks for the template list screen from MutableState holders that the caller
 * shares with other destinations, and gates creation through ExecutionAccessPolicy. Creating a
 * template resets the editor state and then opens "editor". Tapping a template stores it in
 * detailedRoutine and then opens "detalle". Back returns to "rutinas". Each callback writes state
 * before navigating, so the next destination reads the updated values on its first composition.
 */
package com.lorrovo.frontend.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.PlantillasScreen

internal class RutinasPlantillasContent(
    private val access: ExecutionAccessPolicy,
    private val editorDirty: MutableState<Boolean>,
    private val editingRoutine: MutableState<Rutina?>,
    private val editorName: MutableState<String>,
    private val editorDescription: MutableState<String>,
    private val nav: NavHostController,
    private val templates: List<Rutina>,
    private val detailedRoutine: MutableState<Rutina?>,
    private val status: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Re-evaluated on every composition, so a policy change shows up on the next
        // recomposition.
        val canExecute = access.canExecute()
        // Without manage rights, onCreate is null instead of a callback.
        val onCreateTemplate = if (access.canManage()) {
            remember(editorDirty, editingRoutine, editorName, editorDescription, nav) {
                {
                    // Clearing the dirty flag and setting editingRoutine to null starts the editor
                    // in create mode with empty name and description fields, not with the last
                    // routine edited.
                    editorDirty.value = false
                    editingRoutine.value = null
                    editorName.value = ""
                    editorDescription.value = ""
                    status.value = null
                    nav.navigate("editor")
                }
            }
        } else {
            null
        }
        val onTemplateClick = remember(detailedRoutine, nav) {
            { template: Rutina ->
                status.value = null
                // The routine is stored before navigating so that "detalle" can read it from
                // detailedRoutine.
                detailedRoutine.value = template
                nav.navigate("detalle")
            }
        }
        val onOpenRutinas = remember(nav) {
            {
                // With inclusive set to false, this pops back to an existing "rutinas" entry and
                // keeps that entry. If none is on the stack, it returns false and a new one is
                // pushed instead. launchSingleTop prevents a duplicate when "rutinas" is already
                // on top.
                if (!nav.popBackStack("rutinas", false)) {
                    nav.navigate("rutinas") { launchSingleTop = true }
                }
                // The trailing Unit discards the Boolean produced by the if expression, so the
                // lambda matches onBack's type.
                Unit
            }
        }
        PlantillasScreen(
            plantillas = templates,
            canExecute = canExecute,
            onStart = onTemplateClick,
            onBack = onOpenRutinas,
            onCreate = onCreateTemplate
        )
    }
}

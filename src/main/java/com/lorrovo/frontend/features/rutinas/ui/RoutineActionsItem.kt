/*
 * Holds a routine and its five action callbacks so they can be drawn later as a single lazy-list
 * item through invoke.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

private class RoutineActionsItem(
    private val routine: Rutina,
    private val onEdit: () -> Unit,
    private val onDuplicate: () -> Unit,
    private val onToggleState: () -> Unit,
    private val onArchive: () -> Unit,
    private val onDelete: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Passes the stored routine and each callback unchanged to RoutineActions, so this holder
        // adds no behaviour of its own and itemScope is not used.
        RoutineActions(
            routine = routine,
            onEdit = onEdit,
            onDuplicate = onDuplicate,
            onToggleState = onToggleState,
            onArchive = onArchive,
            onDelete = onDelete
        )
    }
}

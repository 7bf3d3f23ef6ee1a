package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The account's dialog: [text] is laid out in a column, so it may hold several items. [dismiss]
 * is optional.
 */
@Composable
internal fun AccountDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = dismiss,
        title = title,
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { text() } },
    )
}

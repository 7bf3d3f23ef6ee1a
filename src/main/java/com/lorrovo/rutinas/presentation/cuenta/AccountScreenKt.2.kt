package com.lorrovo.rutinas.presentation.cuenta

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lorrovo.rutinas.presentation.cuenta.sections.AccountDialog

// The text entry dialog keeps its typed text in local state and reports it on confirm.
@Composable
private fun TextEntryDialog(title: String, label: String, confirm: (String) -> Unit, cancel: () -> Unit) {
    // Starts empty on each opening, and survives recomposition only while the dialog stays in
    // composition.
    var value by remember { mutableStateOf("") }
    // The remembered confirm lambda reads the state-backed value when clicked, so it reports the
    // latest text even though it is rebuilt only when confirm changes.
    AccountDialog(
        onDismiss = cancel,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { textEntryDialogLabel(label) },
            )
        },
        confirm = { TextButton(onClick = remember(confirm) { { confirm(value) } }) { textEntryDialogConfirmLabel() } },
        dismiss = { TextButton(onClick = cancel) { textEntryDialogCancelLabel() } },
    )
}

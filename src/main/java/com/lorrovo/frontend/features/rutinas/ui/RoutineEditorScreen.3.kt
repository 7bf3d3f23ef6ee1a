package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import java.util.Locale

// Time picker dialog used to set a routine's time. The initial time is read as "HHmm";
// parts that are missing or out of range fall back to 08:00.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RoutineTimePickerDialog(
    initialTime: String,
    inputMode: Boolean,
    onInputModeChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Hour and minute are checked separately, so "2530" opens at 08:30 and "0975" at 09:00. A
    // string shorter than four characters feeds the same digits to both parts.
    val hour = initialTime
        .take(2)
        .toIntOrNull()
        ?.takeIf { it in 0..23 }
        ?: 8
    val minute = initialTime
        .takeLast(2)
        .toIntOrNull()
        ?.takeIf { it in 0..59 }
        ?: 0
    // The initial values are only read when the state is first created, so a later change to
    // initialTime does not move the picker while it stays shown.
    val state = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    // Confirmed time is returned as "HHmm"
                    onConfirm(String.format(Locale.ROOT, "%02d%02d", state.hour, state.minute))
                }
            ) { Text(text = "OK") }
        },
        dismissButton = {
            Row {
                // The caller owns the input mode. This only reports the requested toggle.
                IconButton(onClick = { onInputModeChange(!inputMode) }) {
                    Icon(
                        imageVector = if (inputMode) Icons.Outlined.Schedule else Icons.Outlined.Keyboard,
                        contentDescription = "Cambiar modo de hora"
                    )
                }
                TextButton(onClick = onDismiss) {
                    Text(text = "Cancelar")
                }
            }
        },
        title = { Text(text = "Escoger hora") },
        text = {
            if (inputMode) {
                // Both modes share one state, so switching keeps the time already chosen.
                TimeInput(state = state)
            } else {
                TimePicker(state = state)
            }
        }
    )
}

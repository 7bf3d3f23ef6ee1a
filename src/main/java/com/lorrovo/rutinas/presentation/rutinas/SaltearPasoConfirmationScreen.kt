/*
 * Asks the user to confirm skipping a step and keeps no state of its own, reporting the choice
 * only through the two callbacks.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun SaltearPasoConfirmationScreen(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Saltear")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Text(text = "¿Estás seguro?")
        },
        text = {
            Text(text = "Si saltás este paso, tu tutor será notificado en el resumen.")
        }
    )
}

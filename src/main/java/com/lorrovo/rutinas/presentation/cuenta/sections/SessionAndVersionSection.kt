/*
 * Shows the logout and device-wipe buttons only to registered users, which call logout with false
 * and true respectively, and always shows a fixed version label.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun SessionAndVersionSection(
    registered: Boolean,
    logout: (Boolean) -> Unit,
) {
    if (registered) {
        TextButton({ logout(false) }) {
            Text("Cerrar sesión")
        }
        TextButton({ logout(true) }) {
            Text("Borrar datos del dispositivo")
        }
    }
    Text("Versión 0.1.7-firebase-production-testing")
}

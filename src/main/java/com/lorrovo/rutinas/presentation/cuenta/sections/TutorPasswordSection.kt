/*
 * Renders the tutor password heading and a change button that is always enabled; the recovery
 * button is enabled only when linked, and when not linked a hint says recovery needs a linked
 * tutor.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.lorrovo.frontend.core.design.HelpiHeading

@Composable
internal fun TutorPasswordSection(
    linked: Boolean,
    change: () -> Unit,
    recover: () -> Unit,
) {
    HelpiHeading(
        "Contraseña tutor",
        "Protegé las acciones importantes de tu cuenta.",
    )
    TextButton(change) {
        Text("Cambiar contraseña tutor")
    }
    TextButton(recover, enabled = linked) {
        Text("Recuperar contraseña")
    }
    if (!linked) Text("Vinculá un tutor para habilitar la recuperación por correo.")
}

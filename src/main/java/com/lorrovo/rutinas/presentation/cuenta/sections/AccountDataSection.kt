/*
 * Renders the account screen's two optional blocks: email and password access controls, and the
 * companion-link controls. It keeps no state of its own. Every action is a caller-supplied
 * callback, and what appears depends only on the passed AccountData and the two visibility flags.
 * The companion block picks one of three layouts from the session's role and link fields.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.lorrovo.frontend.core.design.HelpiHeading
import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.port.Rol

/**
 * A null changeAssistedPassword hides that button. changeAssistedRoutineCreation defaults to a
 * no-op, so the switch does nothing unless the caller passes a handler.
 */
@Composable
fun AccountDataSection(
    account: AccountData,
    verify: () -> Unit,
    changePassword: () -> Unit,
    delete: () -> Unit,
    invitation: () -> Unit,
    accept: () -> Unit,
    request: () -> Unit,
    approve: () -> Unit,
    reject: () -> Unit,
    revoke: () -> Unit,
    changeAssistedPassword: (() -> Unit)? = null,
    changeAssistedRoutineCreation: (Boolean) -> Unit = {},
    showPrivacy: Boolean = true,
    showCompanion: Boolean = true,
) {
    if (showPrivacy) {
        HelpiHeading("Privacidad y acceso")
        Text(account.email)
        Text(if (account.emailVerified) "Correo verificado" else "Correo no verificado")
        // The verify button shows only while emailVerified is false.
        if (!account.emailVerified) TextButton(onClick = verify) { Text("Enviar verificación") }
        TextButton(onClick = changePassword) { Text("Cambiar contraseña", maxLines = 2) }
        TextButton(onClick = delete) { Text("Eliminar cuenta", maxLines = 2) }
    }
    if (showCompanion) {
        HelpiHeading("Mi acompañante")
        // Inside this branch the session is known to be non-null, which is why account.session is
        // read below without a safe call.
        if (account.session?.rol == Rol.TUTOR) {
            Text(account.linkedName ?: "Sin persona asistida vinculada")
            // A null usuarioACargoUid means no assisted person is linked yet, so only invitation
            // creation is offered. Once linked, the permission switch and the request buttons
            // replace it.
            if (account.session.usuarioACargoUid == null) {
                TextButton(onClick = invitation) { Text("Crear invitación", maxLines = 2) }
            } else {
                Text("Permisos de rutinas", style = MaterialTheme.typography.titleMedium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Permitir que la persona asistida cree y edite rutinas", Modifier.weight(1f))
                    // The checked state comes from the passed session, so it changes only when the
                    // caller supplies updated AccountData.
                    Switch(checked = account.session.puedeCrearRutinas, onCheckedChange = changeAssistedRoutineCreation)
                }
                changeAssistedPassword?.let { change ->
                    TextButton(onClick = change) { Text("Cambiar contraseña de acceso", maxLines = 2) }
                }
                TextButton(onClick = approve) { Text("Aprobar acceso a datos", maxLines = 2) }
                TextButton(onClick = reject) { Text("Rechazar solicitud", maxLines = 2) }
            }
        } else if (account.session?.tutorVinculadoUid == null) {
            Text("Tu tutor puede compartirte un enlace de invitación para tu Gmail verificado.")
            TextButton(onClick = accept) { Text("Aceptar invitación", maxLines = 2) }
        } else {
            Text("Tutor: ${account.linkedName ?: "Datos guardados"}")
            TextButton(onClick = request) { Text("Solicitar acceso a datos", maxLines = 2) }
            TextButton(onClick = revoke) { Text("Revocar vínculo", maxLines = 2) }
        }
    }
}

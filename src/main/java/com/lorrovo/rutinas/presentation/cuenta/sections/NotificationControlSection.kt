/*
 * Renders the cross-device notice settings, with controls shaped by the session's role and the
 * remote settings. A tutor can always toggle notices, while a user can toggle them only when
 * parental lock is off and sees a note when it is on. Both switches only report changes through
 * callbacks, so the caller must update settings for them to move.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiHeading
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.domain.repository.RemoteNotificationSettings

@Composable
fun NotificationControlSection(
    session: UsuarioSesion,
    settings: RemoteNotificationSettings,
    enabled: (Boolean) -> Unit,
    parentalLock: (Boolean) -> Unit,
) {
    HelpiHeading("Avisos entre dispositivos")
    // The positional enabled is the caller's callback; the named enabled argument is
    // PreferenceSwitch's own on/off flag.
    PreferenceSwitch(
        if (session.rol == Rol.TUTOR) "Avisos para la persona asistida" else "Avisos en este dispositivo",
        settings.enabled,
        enabled,
        enabled = session.rol == Rol.TUTOR || !settings.parentalLock,
    )
    if (session.rol == Rol.USUARIO && settings.parentalLock) Text("Tu tutor administra estos avisos.")
    // Parental control needs a linked assisted person's uid.
    if (session.rol == Rol.TUTOR && session.usuarioACargoUid != null) {
        PreferenceSwitch("Control parental", settings.parentalLock, parentalLock, true)
    }
}

@Composable
private fun PreferenceSwitch(
    label: String,
    checked: Boolean,
    changed: (Boolean) -> Unit,
    enabled: Boolean,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        // Weight lets the label wrap while the switch stays at the row's end.
        Text(label, Modifier.weight(1f).padding(vertical = 16.dp))
        Switch(
            checked = checked,
            onCheckedChange = changed,
            modifier = Modifier.semantics { contentDescription = label },
            enabled = enabled,
        )
    }
}

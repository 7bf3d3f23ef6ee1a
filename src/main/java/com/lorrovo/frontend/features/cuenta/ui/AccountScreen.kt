/*
 * Builds the account screen in Jetpack Compose: a profile card, grouped settings rows, a
 * trusted-contacts card and a help-and-session group, with every tap reported as an AccountAction
 * through one onAction callback. The profile's guest flag decides which rows appear and whether
 * the avatar reacts to taps. The profile photo is decoded from a file on the IO dispatcher through
 * produceState, so the first frames show an initial letter instead. AccountRoute wraps the screen
 * and, when no handler is passed, keeps the tapped action in saveable state and shows a
 * placeholder dialog until it is dismissed.
 */
package com.lorrovo.frontend.features.cuenta.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.PeopleOutline
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.design.HelpiBottomBar
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiDestination
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.HelpiTheme
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val AccountBackground: Color
    @Composable get() = MaterialTheme.colorScheme.background

val AccountBlue: Color
    @Composable get() = LocalHelpiPalette.current.link

private val AccountDivider: Color
    @Composable get() = LocalHelpiPalette.current.outline

private val AccountDanger: Color
    @Composable get() = MaterialTheme.colorScheme.error

/**
 * Derives the screen profile from the session: guest is true only when the mode equals INVITADO,
 * and rol is null when there is no current user. Name, photo path and companion name are not
 * passed here, so they take AccountProfile's own defaults.
 */
fun SessionProvider.accountProfile(): AccountProfile = AccountProfile(
    guest = modo() == ModoSesion.INVITADO,
    rol = usuarioActual()?.rol,
)

/** The profile photo decoded from photoPath, or null without a path or a readable image. */
private fun loadProfilePhoto(profile: AccountProfile): Bitmap? =
    profile.photoPath?.let { BitmapFactory.decodeFile(it) }

/**
 * Holds no state of its own apart from the decoded photo; every user choice leaves through
 * onAction, and the caller decides what each AccountAction does.
 */
@Composable
fun AccountScreen(
    profile: AccountProfile,
    onAction: (AccountAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts as null and is keyed only on photoPath, so the decode restarts when the path changes;
    // the lambda still reads the whole profile captured at that moment.
    val photo by produceState<Bitmap?>(null, profile.photoPath) {
        value = withContext(Dispatchers.IO) { loadProfilePhoto(profile) }
    }
    val palette = LocalHelpiPalette.current
    Column(
        modifier.fillMaxSize().background(AccountBackground)
            .verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        HelpiScreenHeader("Tu espacio", "CUENTA")

        // The profile card's avatar, texts and chevron all switch on profile.guest.
        Surface(shape = RoundedCornerShape(21.dp), color = palette.surface) {
            Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                // The clip comes before the background and border so both follow the circle; the
                // clickable part is appended last through then.
                Box(
                    Modifier.size(54.dp).clip(CircleShape).background(palette.primary).border(1.dp, palette.controlOutline, CircleShape).then(
                        if (profile.guest) {
                            Modifier
                        } else {
                            Modifier.clickable(
                                onClickLabel = "Cambiar foto de perfil",
                                role = Role.Button,
                            ) { onAction(AccountAction.PROFILE) }
                        },
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copied into a local because a delegated state property cannot be smart-cast
                    // after the null check.
                    val image = photo
                    // A guest never sees a photo, even if one was decoded from photoPath.
                    if (image != null && !profile.guest) {
                        Image(
                            bitmap = image.asImageBitmap(),
                            contentDescription = "Foto de perfil",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Guests always get "H". Otherwise the first character of the name is
                        // uppercased with Locale.ROOT, so "ana" gives "A" on every device locale.
                        // A null or empty name falls back to "H".
                        val initial = if (profile.guest) {
                            "H"
                        } else {
                            profile.name?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "H"
                        }
                        Text(
                            initial,
                            color = palette.onPrimary,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A null or blank name shows "Mi cuenta" instead of an empty title.
                    Text(if (profile.guest) "A tu ritmo" else profile.name?.takeIf { it.isNotBlank() } ?: "Mi cuenta", style = MaterialTheme.typography.titleMedium)
                    Text(if (profile.guest) "Podés explorar sin una cuenta" else "Este espacio es tuyo", color = palette.supportingText, style = MaterialTheme.typography.bodySmall)
                }
                if (!profile.guest) {
                    // Gives signed-in users a second route to PROFILE besides tapping the avatar.
                    IconButton(onClick = { onAction(AccountAction.PROFILE) }) { Icon(Icons.Rounded.ChevronRight, "Cuenta personal") }
                }
            }
        }

        // Only guests get the sign-in button, and it sends SIGN_IN.
        if (profile.guest) HelpiButton(onClick = { onAction(AccountAction.SIGN_IN) }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Rounded.Person, contentDescription = null)
            Text("Iniciar sesión o crear usuario", Modifier.padding(start = 8.dp))
        }

        // Shown to everyone; the divider sits between the rows, so the group has no line at its
        // edges.
        AccountGroup("A TU MANERA") {
            AccountRow(AccountAction.GENERAL, Icons.Rounded.TextFields, onAction, "Letra, colores y bajo estímulo")
            HorizontalDivider(color = AccountDivider)
            AccountRow(AccountAction.VOICE, Icons.Rounded.VolumeUp, onAction, "Elegí cómo querés recibir ayuda")
        }

        // Hidden for guests. The companion row shows companionName when it is set, otherwise an
        // invitation to choose someone.
        if (!profile.guest) AccountGroup("PERSONAS QUE TE ACOMPAÑAN") {
            AccountRow(AccountAction.COMPANION, Icons.Rounded.PeopleOutline, onAction, profile.companionName ?: "Elegí con quién compartir")
            HorizontalDivider(color = AccountDivider)
            AccountRow(AccountAction.ACCOUNT, Icons.Rounded.Shield, onAction, "Vos decidís qué compartir")
        }

        val contactShape = RoundedCornerShape(17.dp)
        // The whole Surface is the tap target for CONTACTS, so the inner icon and chevron carry no
        // description or handler of their own.
        Surface(onClick = { onAction(AccountAction.CONTACTS) }, modifier = Modifier.fillMaxWidth(), shape = contactShape, color = palette.auxiliary) {
            Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                Surface(shape = RoundedCornerShape(13.dp), color = palette.primary) {
                    Icon(Icons.Rounded.PersonSearch, contentDescription = null, modifier = Modifier.padding(10.dp), tint = palette.onPrimary)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Mis contactos de confianza", style = MaterialTheme.typography.labelLarge)
                    Text("Encontrá a alguien cuando lo necesites", color = palette.supportingText, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp))
            }
        }

        // Emergency is shown to everyone. The divider is inside the guest check along with
        // sign-out, so guests do not get a trailing line under the single row.
        AccountGroup("AYUDA Y SESIÓN") {
            AccountRow(AccountAction.EMERGENCY, Icons.Rounded.Phone, onAction, "Llamar a tu contacto principal", danger = true)
            if (!profile.guest) {
                HorizontalDivider(color = AccountDivider)
                AccountRow(AccountAction.SIGN_OUT, Icons.AutoMirrored.Rounded.ExitToApp, onAction, "Salir de este dispositivo", danger = true)
            }
        }

        // A footer line shown to every profile.
        Text(
            "Tus preferencias se guardan en este dispositivo",
            Modifier.fillMaxWidth(),
            color = palette.supportingText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Puts a small label above a rounded, bordered surface; content runs in a Column, so rows stack
 * vertically and callers add their own dividers.
 */
@Composable
private fun AccountGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Surface(shape = RoundedCornerShape(18.dp), color = LocalHelpiPalette.current.elevated, border = BorderStroke(1.dp, AccountDivider)) {
            Column(content = content)
        }
    }
}

/**
 * One settings row: the title comes from action.title and the subtitle from the caller, and
 * tapping anywhere on the row sends that action.
 */
@Composable
private fun AccountRow(
    action: AccountAction,
    icon: ImageVector,
    onAction: (AccountAction) -> Unit,
    subtitle: String,
    danger: Boolean = false,
) {
    // The clickable is applied before heightIn and padding, so the full row, padding included, is
    // the touch area, at least 68dp tall.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button) { onAction(action) }
            .heightIn(min = 68.dp).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // danger only changes the leading icon's tint to the theme error color; the texts keep
        // their normal colors.
        Icon(icon, null, Modifier.size(22.dp), tint = if (danger) AccountDanger else MaterialTheme.colorScheme.onBackground)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(action.title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Entry point that works with or without a real handler: a non-null onAction receives every
 * action, and a null one turns taps into a placeholder dialog.
 */
@Composable
fun AccountRoute(profile: AccountProfile, onAction: ((AccountAction) -> Unit)? = null) {
    // Null means no dialog; it is set only when onAction is null, and rememberSaveable keeps it
    // across configuration changes.
    var pendingAction by rememberSaveable { mutableStateOf<AccountAction?>(null) }
    // Without a handler, the chosen action is shown in a dialog instead.
    AccountScreen(profile = profile, onAction = { action -> onAction?.invoke(action) ?: run { pendingAction = action } })
    // Dismissing and pressing "Listo" both reset the state to null, which removes the dialog on
    // the next composition.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = { pendingAction = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = AccountBlue),
                ) { Text("Listo") }
            },
            title = { Text(action.title) },
            text = { Text("Esta opción estará disponible pronto") },
            containerColor = AccountBackground,
            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            textContentColor = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Signed-in profile with the USUARIO role and a name, so the name initial, companions group and
 * sign-out row render.
 */
@Preview
@Composable
private fun AccountAssistedPreview() {
    AccountPreview(AccountProfile(name = "Nombre de usuario", guest = false, rol = Rol.USUARIO))
}

@Preview
@Composable
private fun AccountGuestPreview() {
    // Uses every AccountProfile default.
    AccountPreview(AccountProfile())
}

@Preview
@Composable
private fun AccountTutorPreview() {
    // Same as the signed-in preview but with the TUTOR role and a different name; the screen
    // itself does not read rol.
    AccountPreview(AccountProfile(name = "Tutor", guest = false, rol = Rol.TUTOR))
}

/**
 * Renders the screen inside HelpiTheme and a Scaffold whose bottom bar gets the ACCOUNT
 * destination and an empty callback; taps are ignored.
 */
@Composable
private fun AccountPreview(profile: AccountProfile) {
    HelpiTheme {
        Scaffold(bottomBar = { HelpiBottomBar(HelpiDestination.ACCOUNT, {}) }) {
            // The Scaffold's inner padding goes to the screen's modifier, so the scrolling content
            // ends above the bottom bar.
            AccountScreen(profile, {}, Modifier.padding(it))
        }
    }
}

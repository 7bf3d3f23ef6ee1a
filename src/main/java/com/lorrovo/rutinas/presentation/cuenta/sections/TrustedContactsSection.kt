/*
 * Shows a trusted-contacts section built from a ContactBook: a header, an optional pending-setup
 * notice, one bordered card with a row per contact, a reminder message, and an add button. Each
 * row has an initial avatar, the name, up to two detail lines and an overflow menu. The
 * composables keep no data of their own except each row's menu-open flag. Edit, delete,
 * mark-primary and add are all handed back to the caller through the lambdas, so the caller must
 * supply a new book for any change to appear.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.TrustedContact

/**
 * Emits several sibling elements with no outer container, so the caller's layout decides how they
 * are stacked and spaced.
 */
@Composable internal fun TrustedContactsSection(book: ContactBook, add: () -> Unit, edit: (TrustedContact) -> Unit, delete: (TrustedContact) -> Unit, primary: (TrustedContact) -> Unit) {
    HelpiScreenHeader("Personas de confianza", null, "Estos contactos quedan en tu dispositivo.")
    // The count comes from contacts.size, but the notice appears whenever configurationComplete is
    // false. For example, a book with 2 contacts shows "2 de 3 contactos."
    if (!book.configurationComplete) HelpiMessage("Configuración pendiente: ${book.contacts.size} de 3 contactos.")
    Surface(shape = RoundedCornerShape(18.dp), color = LocalHelpiPalette.current.elevated, border = BorderStroke(1.dp, LocalHelpiPalette.current.outline)) {
        Column { book.contacts.forEachIndexed { index, contact ->
            // Menu open state, reset whenever the contact id changes
            val menu = remember(contact.id) { mutableStateOf(false) }
            // Draws a divider before every row except the first, so n contacts get n-1 dividers.
            if (index > 0) HorizontalDivider(color = LocalHelpiPalette.current.outline)
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Surface(shape = CircleShape, color = LocalHelpiPalette.current.auxiliary) { TrustedContactAvatar(contact) }
                // weight(1f) gives the text column all leftover width, which keeps the menu button
                // at the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(contact.name, style = MaterialTheme.typography.titleMedium)
                    // A primary contact shows the label here. Any other contact shows its
                    // relation, or its phone when the relation is null.
                    Text(if (contact.isPrimary) "Contacto principal" else contact.relation ?: contact.phone, color = LocalHelpiPalette.current.supportingText, style = MaterialTheme.typography.bodySmall)
                    // Adds the phone only when the line above did not already show it. A
                    // non-primary contact with no relation has its phone on the line above and
                    // skips this line, so the phone never appears twice.
                    if (contact.isPrimary || contact.relation != null) Text(contact.phone, color = LocalHelpiPalette.current.supportingText, style = MaterialTheme.typography.bodySmall)
                }
                // The button opens the menu and dismissing closes it. The same state is passed to
                // the items so each one can close the menu itself.
                Box { IconButton({ menu.value = true }) { ContactMenuIcon(contact) }; DropdownMenu(menu.value, { menu.value = false }) { ContactMenuItems(menu, edit, contact, primary, delete) } }
            }
        } }
    }
    HelpiMessage("Tu acompañante y tus contactos de confianza pueden ser personas distintas.")
    // Positional arguments are onClick, modifier, enabled and shape. The button is enabled only
    // below 5 contacts: with 4 it works, with 5 it is disabled.
    OutlinedButton(add, Modifier.fillMaxWidth(), book.contacts.size < 5, RoundedCornerShape(14.dp)) { AddContactButtonLabel() }
}

/** Circle content: the contact's initial, or "?" for an empty name. */
@Composable
private fun TrustedContactAvatar(contact: TrustedContact) {
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Text(contact.name.firstOrNull()?.uppercase() ?: "?", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ContactMenuIcon(contact: TrustedContact) {
    // Putting the name in the description lets screen readers tell the row menus apart.
    Icon(Icons.Rounded.MoreVert, contentDescription = "Opciones de ${contact.name}")
}

/** Each item closes the menu before running its action. "Marcar como principal" is offered only for a contact that is not primary. */
@Composable
private fun ContactMenuItems(
    menu: MutableState<Boolean>,
    edit: (TrustedContact) -> Unit,
    contact: TrustedContact,
    primary: (TrustedContact) -> Unit,
    delete: (TrustedContact) -> Unit,
) {
    DropdownMenuItem(text = { Text("Editar") }, onClick = { menu.value = false; edit(contact) })
    if (!contact.isPrimary) {
        DropdownMenuItem(text = { Text("Marcar como principal") }, onClick = { menu.value = false; primary(contact) })
    }
    DropdownMenuItem(text = { Text("Eliminar") }, onClick = { menu.value = false; delete(contact) })
}

@Composable
private fun AddContactButtonLabel() {
    Text("Agregar contacto")
}

/*
 * Two dialogs for adding or editing a trusted contact, both built on AccountDialog.
 * ContactSourceDialog only passes the choice between picking from the agenda and typing by hand to
 * caller callbacks. ContactEditor keeps its own state for name, phone and relation. On confirm it
 * trims and normalizes those values, writes the result into the given ContactBook and then hands
 * it to the caller. While busy is true, every field and button is disabled and dismissal is
 * ignored, so a save the caller reports as in progress cannot be interrupted from this dialog.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.TrustedContact

/**
 * Outside dismissal and the Cancel button both call cancel. The two choice buttons call agenda or
 * manual and never close the dialog themselves; that is left to whoever composes it.
 */
@Composable
internal fun ContactSourceDialog(
    agenda: () -> Unit,
    manual: () -> Unit,
    cancel: () -> Unit,
) {
    AccountDialog(
        title = { Text("Agregar contacto") },
        onDismiss = cancel,
        text = {
            Text("Elegí cómo agregarlo. Después vas a poder revisar su nombre y teléfono.")
            HelpiButton(
                onClick = agenda,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Elegir de la agenda") }
            OutlinedButton(
                onClick = manual,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Agregar escribiendo") }
            Text(
                "Esta persona también estará disponible en Llamada de emergencia.",
                style = MaterialTheme.typography.bodySmall,
            )
        },
        confirm = {
            TextButton(onClick = cancel) { Text("Cancelar") }
        },
    )
}

@Composable
internal fun ContactEditor(
    contact: TrustedContact,
    book: ContactBook,
    busy: Boolean,
    save: (TrustedContact) -> Unit,
    cancel: () -> Unit,
) {
    /** Field state is reset whenever a contact with a different id is edited. */
    var name by remember(contact.id) { mutableStateOf(contact.name) }
    // The only key is the id, so new name or phone values for the same contact arriving from the
    // caller do not overwrite what is being typed.
    var phone by remember(contact.id) { mutableStateOf(contact.phone) }
    var relation by remember(contact.id) { mutableStateOf(contact.relation.orEmpty()) }
    // Holds the message shown under the phone field. Editing name or phone clears it, but editing
    // relation does not.
    var validationError by remember(contact.id) { mutableStateOf<String?>(null) }
    /** Dismissing the dialog is ignored while a save is in progress. */
    val guardedDismiss = remember(busy, cancel) { { if (!busy) cancel() } }

    // The title reads Editar only when a contact with the same id is already in book.contacts; a
    // contact not yet in the book gets Agregar.
    AccountDialog(
        title = {
            Text(if (book.contacts.any { it.id == contact.id }) "Editar contacto" else "Agregar contacto")
        },
        onDismiss = guardedDismiss,
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    validationError = null
                },
                label = { Text("Nombre completo") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            OutlinedTextField(
                value = phone,
                onValueChange = {
                    phone = it
                    validationError = null
                },
                label = { Text("Teléfono") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
                isError = validationError != null,
                supportingText = validationError?.let { message -> { Text(message) } },
                enabled = !busy,
            )
            OutlinedTextField(
                value = relation,
                onValueChange = { relation = it },
                label = { Text("Relación (opcional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
        },
        confirm = {
            HelpiButton(
                enabled = !busy,
                onClick = {
                    /** ContactBook reports invalid input with IllegalArgumentException. */
                    try {
                        val finalName = name.trim()
                        // Normalization uses the contact's own countryCode rather than any value
                        // typed here.
                        val finalPhone = ContactBook.normalizePhone(phone, contact.countryCode)
                        // Example: a relation of "  " trims to "" and is stored as null, while a
                        // name of " Ana " is stored as "Ana".
                        val finalRelation = relation.trim()
                        val updated = contact.copy(
                            name = finalName,
                            phone = finalPhone,
                            relation = finalRelation.ifEmpty { null },
                        )
                        // book.save runs before the save callback. If it throws
                        // IllegalArgumentException, the callback is never reached and the dialog
                        // stays open showing the message.
                        book.save(updated)
                        save(updated)
                    } catch (error: IllegalArgumentException) {
                        // If the exception carries no message, validationError stays null and no
                        // error is shown under the phone field.
                        validationError = error.message
                    }
                },
            ) {
                // While busy, the spinner replaces the Guardar label and is tinted with onPrimary.
                // The button is disabled at the same time, so a second save cannot start.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("Guardar")
                }
            }
        },
        dismiss = {
            TextButton(onClick = cancel, enabled = !busy) { Text("Cancelar") }
        },
    )
}

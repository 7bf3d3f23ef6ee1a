/*
 * Shows the emergency-call block for the primary trusted contact. After an attempt, it also offers
 * the next contact in rotation, chosen by nextEmergencyContact. Every button goes through the
 * caller's call lambda, passing the contact and a flag: false for the call buttons and true for
 * the copy button. The lambda's Boolean result is not used here. emergencyCallIntent turns a
 * contact into either a phone-call intent or a WhatsApp link intent.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.rutinas.domain.model.TrustedContact

import java.text.DateFormat
import java.util.Date

@Composable
fun EmergencyCallSection(
    contacts: List<TrustedContact>,
    lastUse: Long?,
    attemptedContactId: String? = null,
    call: (TrustedContact, Boolean) -> Boolean,
) {
    val primary = contacts.firstOrNull { it.isPrimary }
    val next = nextEmergencyContact(contacts, attemptedContactId)
    Text("Llamada de emergencia", style = MaterialTheme.typography.titleLarge)
    Text(primary?.name ?: "Agregá un contacto de emergencia.")
    if (primary != null) {
        Text(primary.phone)
        HelpiButton(onClick = { call(primary, false) }, modifier = Modifier.fillMaxWidth()) {
            Text("Llamar ahora")
        }
        TextButton(onClick = { call(primary, true) }) { Text("Copiar número") }
    }
    // The size check stops a single contact from being offered again, since rotation wraps back to
    // it: one contact gives (0 + 1).mod(1) = 0.
    if (attemptedContactId != null && contacts.size > 1 && next != null) {
        Text("Si no atendió, podés llamar al siguiente contacto. Vos decidís cuándo continuar.")
        OutlinedButton(
            onClick = { call(next, false) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Llamar al siguiente: ${next.name}")
        }
    }
    Text("La llamada se abre en Teléfono. Helpi no puede saber si fue atendida.")
    // lastUse is read as epoch milliseconds and formatted in the device's default locale, and null
    // shows "nunca".
    Text(lastUse?.let { "Último uso: ${DateFormat.getDateTimeInstance().format(Date(it))}" } ?: "Último uso: nunca")
}

// Orders contacts primary first, then by assignment time and id, and returns the one
// after the attempted contact, wrapping around; with no match it returns the first.
internal fun nextEmergencyContact(
    contacts: List<TrustedContact>,
    attemptedContactId: String?,
): TrustedContact? {
    // Sorting on !isPrimary puts primary contacts first, because false orders before true.
    val ordered = contacts.sortedWith(compareBy<TrustedContact> { !it.isPrimary }.thenBy { it.assignedAt }.thenBy { it.id })
    if (ordered.isEmpty()) return null
    val attemptedIndex = ordered.indexOfFirst { it.id == attemptedContactId }
    // With three contacts and the attempted one at index 2, (2 + 1).mod(3) = 0 wraps back to the
    // primary.
    return ordered[(attemptedIndex + 1).mod(ordered.size)]
}

/**
 * A direct call (ACTION_CALL, needs CALL_PHONE) to the contact's phone, or with [whatsapp] a
 * WhatsApp chat link for that number.
 */
internal fun emergencyCallIntent(contact: TrustedContact, whatsapp: Boolean = false): Intent =
    if (whatsapp) {
        // Every non-digit is dropped, so "+54 11-2345" becomes "54112345".
        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${contact.phone.filter(Char::isDigit)}"))
    } else {
        // fromParts encodes the phone as the scheme-specific part, so characters such as # are
        // escaped instead of being read as a fragment.
        Intent(Intent.ACTION_CALL, Uri.fromParts("tel", contact.phone, null))
    }

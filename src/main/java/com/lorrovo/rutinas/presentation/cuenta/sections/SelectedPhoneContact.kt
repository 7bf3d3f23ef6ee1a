/*
 * Builds an intent that picks a phone contact and turns the URI the picker returns into a pair of
 * display name and phone number. readSelectedPhoneContact accepts only content URIs and reads the
 * row through readPhoneRow. If that gives nothing and the URI is a two-segment data/<numeric id>
 * path, it retries with the same id under data/phones. readPhoneRow returns null instead of
 * throwing on a null cursor, a missing phone column, no rows, blank numbers or a query exception,
 * and logs only a masked route. The caller turns a final null into an IllegalArgumentException
 * carrying a user-facing message.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

internal fun phoneContactPickerIntent(): Intent =
    Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)

// Path of the picked URI with ids and lookup keys masked, so it can be logged.
private fun contactPickerRoute(uri: Uri): String =
    uri.pathSegments.joinToString("/") { segment ->
        when {
            segment in setOf("contacts", "lookup", "data", "phones", "entities") -> segment
            // Numeric segments become {id} and any other unknown segment counts as a key, so
            // contacts/lookup/abc/42 is logged as contacts/lookup/{key}/{id}.
            segment.toLongOrNull() != null -> "{id}"
            else -> "{key}"
        }
    }

internal fun readSelectedPhoneContact(resolver: ContentResolver, uri: Uri): Pair<String, String> {
    require(uri.scheme == "content") { "La agenda devolvió un contacto que no podemos abrir." }
    return readPhoneRow(resolver, uri)
        ?: uri.takeIf { it.pathSegments.size == 2 && it.pathSegments.first() == "data" }
            ?.lastPathSegment
            ?.takeIf { it.toLongOrNull() != null }
            ?.let {
                // The same authority and id are kept, so data/17 becomes data/phones/17.
                uri.buildUpon()
                    .path("/data/phones/${uri.lastPathSegment}")
                    .build()
            }
            ?.let { readPhoneRow(resolver, it) }
        ?: throw IllegalArgumentException("No pudimos leer ese contacto. Podés escribirlo manualmente.")
}

private fun readPhoneRow(resolver: ContentResolver, uri: Uri): Pair<String, String>? {
    return try {
        val queried = resolver.query(uri, PhoneProjection, null, null, null)
        if (queried == null) {
            Log.i(AccountContactPickerDiagnosticTag, "Phone query returned null cursor: route=${contactPickerRoute(uri)}")
            return null
        }
        queried.use { cursor ->
            val phone = sequenceOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.DATA1,
            ).map(cursor::getColumnIndex).firstOrNull { it >= 0 }
            val name = sequenceOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.DISPLAY_NAME,
            ).map(cursor::getColumnIndex).firstOrNull { it >= 0 }

            if (phone == null) {
                Log.i(AccountContactPickerDiagnosticTag, "Selected row has no phone column: route=${contactPickerRoute(uri)}")
                return null
            }
            if (!cursor.moveToFirst()) {
                Log.i(AccountContactPickerDiagnosticTag, "Phone query returned no rows: route=${contactPickerRoute(uri)}")
                return null
            }
            do {
                // Rows with a null or blank number are skipped, and the first row with a number
                // wins; a blank or missing name falls back to the number itself.
                val number = cursor.getString(phone)?.takeIf { it.isNotBlank() } ?: continue
                val displayName = name?.let(cursor::getString).orEmpty().ifBlank { number }
                return displayName to number
            } while (cursor.moveToNext())

            Log.i(AccountContactPickerDiagnosticTag, "Selected rows have no phone value: route=${contactPickerRoute(uri)}")
            null
        }
    } catch (error: Exception) {
        // Only the exception's class name is logged, which keeps contact details out of the log.
        Log.w(
            AccountContactPickerDiagnosticTag,
            "Phone query failed: route=${contactPickerRoute(uri)}, error=${error.javaClass.simpleName}",
        )
        null
    }
}

private const val AccountContactPickerDiagnosticTag = "AccountContactPicker"

private val PhoneProjection = arrayOf(
    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    ContactsContract.Data.DATA1,
)

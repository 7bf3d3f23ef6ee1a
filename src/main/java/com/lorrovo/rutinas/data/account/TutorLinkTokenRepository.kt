/*
 * Checks a tutor invitation link and extracts its token. Before checking, it unwraps auth redirect
 * links that carry the real link in a query parameter. Two helpers normalize an email address and
 * turn a token into a document ID by hashing it with SHA-256.
 */
package com.lorrovo.rutinas.data.account

import android.net.Uri
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Regex

@Singleton
class TutorLinkTokenRepository @Inject constructor() {
    fun parseInvitation(value: String): TutorInvitation {
        var current = Uri.parse(value)
        // Unwrap up to three levels of auth redirect links.
        repeat(3) {
            if (current.scheme == "https" && current.host == "auth.helper-app.example") {
                // The "link" parameter is used before "continueUrl". If neither is present, the
                // link stays as it is.
                val nested = current.getQueryParameter("link") ?: current.getQueryParameter("continueUrl")
                if (nested != null) current = Uri.parse(nested) else return@repeat
            }
        }
        val isDeferred = current.scheme == "https" &&
            current.host == "invite.helper-app.example" &&
            current.path == "/tutor-invitation"
        val isOpen = current.scheme == "helpi-testing" &&
            current.host == "cuenta" &&
            current.path == "/aceptar-tutor"
        // Only two forms are accepted: the https invite host with path /tutor-invitation, or the
        // helpi-testing scheme with host cuenta and path /aceptar-tutor.
        require(isDeferred || isOpen) { "La invitación no es válida." }
        val token = current.getQueryParameter("token") ?: throw IllegalArgumentException("La invitación no es válida.")
        // The token must be exactly 48 lowercase hex characters, so an uppercase token fails.
        require(token.matches(Regex("[a-f0-9]{48}"))) { "La invitación no es válida." }
        return TutorInvitation(token)
    }
}

/**
 * Removes Unicode format characters, such as zero-width ones, then trims and lowercases the
 * result.
 */
fun normalizeGmailAddress(value: String) = value.filterNot { Character.getType(it).toByte() == Character.FORMAT }.trim().lowercase()

fun invitationTokenDocumentId(token: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
    // Each byte becomes two lowercase hex digits, so the ID is 64 characters long.
    return bytes.joinToString("") { "%02x".format(it) }
}

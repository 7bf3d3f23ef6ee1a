/*
 * Handles tutor invitations for the signed-in Firebase user. `create` checks the assisted person's
 * Gmail address, generates a random token and posts it to the backend, then returns a link
 * carrying it. `accept` checks the token's format and the user's verified email before posting it
 * back. The private transaction helpers apply the same role and single-use rules directly to
 * Firestore documents.
 */
package com.lorrovo.rutinas.data.account

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.lorrovo.rutinas.data.backend.NotificationApiClient

import java.security.SecureRandom

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

@Singleton
class NativeTutorInvitations @Inject constructor(private val api: NotificationApiClient) {
    suspend fun create(assistedEmail: String): String {
        val current = user
        // The address is normalized before the pattern check, and the pattern accepts only
        // lowercase characters.
        val email = normalizeGmailAddress(assistedEmail)
        require(Regex(GMAIL_ADDRESS).matches(email)) { "Escribí el Gmail de la persona asistida." }
        // Rejects an unverified tutor and inviting the tutor's own address.
        require(current.isEmailVerified && email != current.email) { "Usá otra cuenta con el correo verificado." }
        // 24 random bytes, each formatted as two hex digits, give the 48-character token that
        // TOKEN requires in `accept`.
        val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        // `accept` derives operationId the same way, so both calls refer to the same token id.
        val operationId = invitationTokenDocumentId(token)
        val body = JSONObject().put("operationId", operationId).put("token", token).put("assistedEmail", email)
        api.call("/v1/tutorship/request", body, current.uid)
        return "https://invite.helper-app.example/tutor-invitation?token=$token"
    }

    /**
     * Only a TUTOR with no assisted person may invite. The invite is written with null usedAt and
     * acceptedByUid, and its id is recorded on the tutor's profile.
     */
    private fun createInvitationTransaction(
        own: DocumentReference,
        invite: DocumentReference,
        current: FirebaseUser,
        email: String,
        expiry: Timestamp,
        id: String,
        tx: Transaction
    ): Transaction {
        val profile = tx.get(own)
        require(profile.getString("rol") == "TUTOR" && profile.getString("usuarioACargoUid") == null) {
            "Solo un tutor sin persona asistida puede crear una invitación."
        }
        tx.set(
            invite,
            mapOf(
                "tutorUid" to current.uid,
                "tutorEmail" to current.email,
                "assistedEmail" to email,
                "createdAt" to FieldValue.serverTimestamp(),
                "expiresAt" to expiry,
                "usedAt" to null,
                "acceptedByUid" to null
            )
        )
        return tx.update(own, "pendingNativeTutorInvitationId", id)
    }

    suspend fun accept(token: String) {
        // The format is checked before the current user is looked up.
        require(Regex(TOKEN).matches(token)) { "La invitación no es válida." }
        val current = user
        require(current.isEmailVerified) { "Verificá tu correo antes de aceptar." }
        val body = JSONObject()
            .put("operationId", invitationTokenDocumentId(token)).put("token", token)
        api.call("/v1/tutorship/accept", body, current.uid)
    }

    private fun acceptInvitationTransaction(
        invite: DocumentReference,
        own: DocumentReference,
        current: FirebaseUser,
        tx: Transaction
    ): Transaction {
        // Both reads come before any write, as Firestore transactions require.
        val invitation = tx.get(invite)
        val profile = tx.get(own)
        require(profile.getString("rol") == "USUARIO" && profile.getString("tutorVinculadoUid") == null) {
            "Solo una persona asistida sin tutor puede aceptar la invitación."
        }
        // The invitation is bound to one email address and can be used only once, because usedAt
        // is set below.
        require(invitation.getString("assistedEmail") == current.email && invitation.getTimestamp("usedAt") == null) {
            "La invitación no está disponible para esta cuenta."
        }
        val tutorUid = requireNotNull(invitation.getString("tutorUid")) { "La invitación no es válida." }
        tx.update(own, "tutorVinculadoUid", tutorUid)
        // Links both sides: the tutor's profile gets the assisted person's uid.
        tx.update(firestore.collection("usuarios").document(tutorUid), "usuarioACargoUid", current.uid)
        return tx.update(
            invite,
            mapOf("usedAt" to FieldValue.serverTimestamp(), "acceptedByUid" to current.uid)
        )
    }

    private val firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /**
     * Throws IllegalArgumentException when nobody is signed in.
     */
    private val user: FirebaseUser get() = requireNotNull(FirebaseAuth.getInstance().currentUser) { "Iniciá sesión." }

    private companion object {
        const val GMAIL_ADDRESS = "[a-z0-9._%+-]+@(gmail\\.com|googlemail\\.com)"
        const val TOKEN = "[a-f0-9]{48}"
    }
}

/*
 * Holds an encrypted tutor credential addressed to one recipient and one recipient key. It
 * converts both ways between a JSON string and a Firestore field map, using the same eight keys.
 * The update source travels as its enum name and is restored with valueOf. A separate top-level
 * function turns a Base64 X.509 string into an EC public key.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/** Sobre cifrado de la credencial del tutor, serializable a JSON y a campos de Firestore. */
data class TutorCredentialEnvelope(
    val accountId: String,
    val recipientUid: String,
    val recipientKeyId: String,
    val updatedAt: Long,
    val updatedBySource: TutorPasswordUpdateSource,
    val ephemeralPublicKey: String,
    val nonce: String,
    val ciphertext: String,
) {
    /**
     * Key names here must match those read by fromJson. On read, a missing key makes JSONObject
     * throw JSONException, and an unknown source name makes valueOf throw
     * IllegalArgumentException.
     */
    fun toJson(): String = JSONObject().apply {
        put("accountId", accountId)
        put("recipientUid", recipientUid)
        put("recipientKeyId", recipientKeyId)
        put("updatedAt", updatedAt)
        put("updatedBySource", updatedBySource.name)
        put("ephemeralPublicKey", ephemeralPublicKey)
        put("nonce", nonce)
        put("ciphertext", ciphertext)
    }.toString()

    /**
     * Values keep their types: updatedAt stays a Long, the source becomes its name, and the rest
     * are strings.
     */
    fun toFirestoreFields(): Map<String, Any> = mapOf(
        "accountId" to accountId,
        "recipientUid" to recipientUid,
        "recipientKeyId" to recipientKeyId,
        "updatedAt" to updatedAt,
        "updatedBySource" to updatedBySource.name,
        "ephemeralPublicKey" to ephemeralPublicKey,
        "nonce" to nonce,
        "ciphertext" to ciphertext,
    )

    companion object {
        fun fromJson(json: String): TutorCredentialEnvelope {
            val item = JSONObject(json)
            return TutorCredentialEnvelope(
                accountId = item.getString("accountId"),
                recipientUid = item.getString("recipientUid"),
                recipientKeyId = item.getString("recipientKeyId"),
                updatedAt = item.getLong("updatedAt"),
                updatedBySource = TutorPasswordUpdateSource.valueOf(item.getString("updatedBySource")),
                ephemeralPublicKey = item.getString("ephemeralPublicKey"),
                nonce = item.getString("nonce"),
                ciphertext = item.getString("ciphertext"),
            )
        }

        // updatedAt accepts any Number and is narrowed with toLong, so a Double such as 1.7E12
        // becomes 1700000000000 and any fraction is dropped.
        fun fromFirestore(data: Map<String, Any>): TutorCredentialEnvelope = TutorCredentialEnvelope(
            accountId = data.requiredString("accountId"),
            recipientUid = data.requiredString("recipientUid"),
            recipientKeyId = data.requiredString("recipientKeyId"),
            updatedAt = data.requiredNumber("updatedAt").toLong(),
            updatedBySource = TutorPasswordUpdateSource.valueOf(data.requiredString("updatedBySource")),
            ephemeralPublicKey = data.requiredString("ephemeralPublicKey"),
            nonce = data.requiredString("nonce"),
            ciphertext = data.requiredString("ciphertext"),
        )

        // A missing key and a value of the wrong type both raise the same "Falta el campo" error.
        private fun Map<String, Any>.requiredString(key: String): String =
            get(key) as? String ?: throw IllegalArgumentException("Falta el campo $key.")

        private fun Map<String, Any>.requiredNumber(key: String): Number =
            get(key) as? Number ?: throw IllegalArgumentException("Falta el campo $key.")
    }
}

/**
 * Expects standard, not URL-safe, Base64 of an X.509 key. Bad Base64 throws
 * IllegalArgumentException, and a malformed or non-EC key makes generatePublic throw
 * InvalidKeySpecException.
 */
fun decodeTutorCredentialPublicKey(encoded: String): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(encoded)),
    )

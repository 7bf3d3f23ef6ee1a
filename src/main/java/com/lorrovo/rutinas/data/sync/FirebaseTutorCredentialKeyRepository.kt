/*
 * Stores and fetches each user's tutor credential public key in Firestore under
 * usuarios/{uid}/tutor_credential_keys/active: publish writes the key store's key as base64 with a
 * timestamp, and recipientKey reads it back. Both suspend until the Firestore task finishes and
 * throw if it fails.
 */
package com.lorrovo.rutinas.data.sync

import com.google.firebase.firestore.FirebaseFirestore
import java.security.PublicKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

@Singleton
class FirebaseTutorCredentialKeyRepository @Inject constructor(
    private val keyStore: TutorCredentialKeyStore,
) {
    data class RecipientKey(
        val keyId: String,
        val publicKey: PublicKey,
    )

    suspend fun publish(uid: String) {
        firestore.collection("usuarios")
            .document(uid)
            .collection(KEY_COLLECTION)
            .document(ACTIVE_KEY)
            .set(
                mapOf(
                    "keyId" to ACTIVE_KEY,
                    "publicKey" to keyStore.publicKeyBase64(uid),
                    "updatedAt" to System.currentTimeMillis(),
                ),
            )
            .await()
    }

    suspend fun recipientKey(uid: String): RecipientKey? {
        val snapshot = firestore.collection("usuarios")
            .document(uid)
            .collection(KEY_COLLECTION)
            .document(ACTIVE_KEY)
            .get()
            .await()
        // A missing document or missing field yields null rather than an error.
        val encoded = snapshot.getString("publicKey") ?: return null
        return RecipientKey(
            keyId = snapshot.getString("keyId") ?: ACTIVE_KEY,
            publicKey = decodeTutorCredentialPublicKey(encoded),
        )
    }

    private val firestore: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    companion object {
        const val KEY_COLLECTION = "tutor_credential_keys"
        const val ACTIVE_KEY = "active"
    }
}

/*
 * Seals a tutor's password hash and salt for one recipient key and opens them again. encrypt makes
 * a fresh P-256 key pair on each call, agrees an ECDH secret with the recipient's public key,
 * hashes it with the key id into an AES-GCM key, and encrypts a small JSON payload under a random
 * nonce. decrypt repeats the agreement using the recipient's private key and the ephemeral public
 * key carried in the envelope. Account, recipient, key id, timestamp and source travel in clear
 * but are bound as associated data, so changing any of them makes decryption fail.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.security.data.TutorPasswordEntity
import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object TutorCredentialEnvelopeCodec {
    /**
     * 12 bytes is the standard GCM nonce length.
     */
    private const val NONCE_BYTES = 12
    /**
     * A full 16-byte authentication tag; decrypt must use the same length.
     */
    private const val TAG_BITS = 128

    fun encrypt(
        credential: TutorPasswordEntity,
        recipientUid: String,
        recipientKeyId: String,
        recipientPublicKey: PublicKey,
    ): TutorCredentialEnvelope {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
        // A new ephemeral key per call gives each envelope its own AES key, even for the same
        // recipient and key id.
        val ephemeral = keyPairGenerator.generateKeyPair()
        val key = deriveKey(ephemeral.private, recipientPublicKey, recipientKeyId)
        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        // Associated data must be supplied before doFinal, and it must be byte-for-byte equal to
        // what decrypt builds from the envelope.
        cipher.updateAAD(credential.associatedData(recipientUid, recipientKeyId))
        val payload = JSONObject()
            .put("passwordHash", credential.passwordHash)
            .put("passwordSalt", credential.passwordSalt)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        return TutorCredentialEnvelope(
            accountId = credential.accountId,
            recipientUid = recipientUid,
            recipientKeyId = recipientKeyId,
            updatedAt = credential.updatedAt,
            updatedBySource = TutorPasswordUpdateSource.valueOf(credential.updatedBySource),
            ephemeralPublicKey = Base64.getEncoder().encodeToString(ephemeral.public.encoded),
            nonce = Base64.getEncoder().encodeToString(nonce),
            ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(payload)),
        )
    }

    fun decrypt(envelope: TutorCredentialEnvelope, recipientPrivateKey: PrivateKey): TutorPasswordEntity {
        val keyFactory = KeyFactory.getInstance("EC")
        val ephemeralPublic = keyFactory.generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(envelope.ephemeralPublicKey)),
        )
        val key = deriveKey(recipientPrivateKey, ephemeralPublic, envelope.recipientKeyId)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, Base64.getDecoder().decode(envelope.nonce)))
        cipher.updateAAD(envelope.associatedData())
        // Throws AEADBadTagException if the key, nonce, ciphertext, tag or any associated-data
        // field differs from what was sealed.
        val decoded = cipher.doFinal(Base64.getDecoder().decode(envelope.ciphertext))
        val json = JSONObject(String(decoded, StandardCharsets.UTF_8))
        return TutorPasswordEntity(
            accountId = envelope.accountId,
            passwordHash = json.getString("passwordHash"),
            passwordSalt = json.getString("passwordSalt"),
            updatedAt = envelope.updatedAt,
            updatedBySource = envelope.updatedBySource.name,
        )
    }

    // AES key = SHA-256 of the ECDH shared secret followed by the UTF-8 key id.
    private fun deriveKey(privateKey: PrivateKey, publicKey: PublicKey, keyId: String): SecretKeySpec {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        // For P-256 the shared secret is 32 bytes, so key id "k1" makes 34 bytes, which hash down
        // to a 32-byte AES-256 key.
        val secret = agreement.generateSecret() + keyId.toByteArray(StandardCharsets.UTF_8)
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
    }

    private fun TutorPasswordEntity.associatedData(recipientUid: String, recipientKeyId: String): ByteArray =
        associatedData(accountId, recipientUid, recipientKeyId, updatedAt, TutorPasswordUpdateSource.valueOf(updatedBySource))

    private fun TutorCredentialEnvelope.associatedData(): ByteArray =
        associatedData(accountId, recipientUid, recipientKeyId, updatedAt, updatedBySource)

    /**
     * Fields are joined with pipes, e.g. account "a", recipient "u", key id "k1" and time 42 give
     * "a|u|k1|42|" followed by the source name.
     */
    private fun associatedData(
        accountId: String,
        recipientUid: String,
        recipientKeyId: String,
        updatedAt: Long,
        source: TutorPasswordUpdateSource,
    ): ByteArray = "$accountId|$recipientUid|$recipientKeyId|$updatedAt|${source.name}"
        .toByteArray(StandardCharsets.UTF_8)
}

/*
 * Keeps one P-256 key-agreement key pair per user id in the Android Keystore, creating it on first
 * request and returning the stored pair after that. The alias is derived from a hash of the uid,
 * so the same uid always reaches the same entry. Callers get the public key as unwrapped Base64
 * and the private key as a keystore handle.
 */
package com.lorrovo.rutinas.data.sync

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TutorCredentialKeyStore @Inject constructor() {
    fun getOrCreate(uid: String): KeyPair {
        val store = keyStore()
        val alias = alias(uid)
        (store.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
            ?.let { return KeyPair(it.certificate.publicKey, it.privateKey) }
        val generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .build(),
        )
        // Generating under the alias persists the entry, so the next call finds it.
        return generator.generateKeyPair()
    }

    /**
     * Each call reopens the keystore and repeats the lookup.
     */
    fun publicKeyBase64(uid: String): String =
        Base64.encodeToString(getOrCreate(uid).public.encoded, Base64.NO_WRAP)

    fun privateKey(uid: String): PrivateKey = getOrCreate(uid).private

    private fun alias(uid: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())
        // 32 digest bytes become 64 lowercase hex characters.
        return "helpi.tutor-credential." + digest.joinToString("") { "%02x".format(it) }
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}

/*
 * Registers a JCA Provider named AndroidKeyStore that maps the KeyStore and EC KeyPairGenerator
 * services to the nested Store and Generator classes. Generator takes the alias from the
 * KeyGenParameterSpec, lets a built-in EC generator make the pair, and records it in the companion
 * map. Store answers lookups from that same map and wraps each public key in a minimal
 * certificate. Because the map lives in the companion object, keys last across keystore instances
 * and tests in the same JVM until deleted. install() must run before any code asks for the
 * provider.
 */
package com.lorrovo.rutinas.data.sync

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Test fixture standing in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks:
 * EC key pairs generated from a KeyGenParameterSpec and kept in memory under its alias, with only
 * the calls TutorCredentialKeyStore makes.
 */
class AndroidKeyStoreFake : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for tests") {
    /**
     * JCA creates these classes by name through reflection, so each needs a public no-argument
     * constructor.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * Nothing to load. Opening with a null stream is how the keystore is normally loaded.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        /**
         * An unknown alias yields null. A known one gives the private key with a one-certificate
         * chain built around the public key.
         */
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public))) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * No creation time is recorded, so this is always null.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        /**
         * All entries here are key entries, never certificate-only ones.
         */
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        /**
         * Reverse lookup from a certificate is not supported and always returns null.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys cannot be imported. Pairs enter the map only through Generator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * Nothing is written out, because the keys exist only in memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        /**
         * addProvider appends this provider at the lowest priority, so this lookup resolves to a
         * built-in EC implementation rather than back to Generator.
         */
        private val ec = KeyPairGenerator.getInstance("EC")
        private var alias: String? = null

        /**
         * Key-size initialisation is refused. Callers must pass a KeyGenParameterSpec.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter type fails here with ClassCastException.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            // The EC curve comes from the spec's own algorithm parameters. A missing random source
            // falls back to a new SecureRandom.
            ec.initialize(spec.algorithmParameterSpec, random ?: SecureRandom())
        }
        /**
         * Generating again under the same alias replaces the earlier pair. Calling this before
         * initialize fails on the null alias.
         */
        override fun generateKeyPair(): KeyPair = ec.generateKeyPair().also { pairs[alias!!] = it }
    }

    /**
     * Only a holder for the public key: getEncoded returns the key's encoding, not a real X.509
     * structure.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    companion object {
        /**
         * A thread-safe map shared by every Store and Generator instance, so keys made by one are
         * seen by the other.
         */
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        fun install() {
            // The null check lets this run before every test without adding the provider twice.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreFake())
        }
    }
}

/*
 * Stores each account's tutor password as a salted PBKDF2-HMAC-SHA256 hash and checks candidate
 * passwords against it. replace derives a hash under a fresh random salt, hands the row to the
 * DAO's saveIfWins, and passes it to the change enqueuer only when that save reports true. verify
 * loads the stored row and recomputes the hash with the stored salt. Both run on
 * Dispatchers.Default because each derivation runs 210,000 iterations.
 */
package com.lorrovo.rutinas.security

import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.data.sync.NoOpTutorCredentialChangeEnqueuer
import com.lorrovo.rutinas.data.sync.TutorCredentialChangeEnqueuer
import com.lorrovo.rutinas.security.data.TutorPasswordEntity
import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TutorCredentialStore @Inject constructor(
    private val database: RutinaDatabase,
    private val changeEnqueuer: TutorCredentialChangeEnqueuer,
) {
    /**
     * With this constructor the no-op enqueuer is used, so a saved credential is not sent to any
     * sync queue.
     */
    constructor(database: RutinaDatabase) : this(database, NoOpTutorCredentialChangeEnqueuer)

    suspend fun replace(
        accountId: String,
        password: String,
        source: TutorPasswordUpdateSource = TutorPasswordUpdateSource.USUARIO,
        updatedAt: Long = System.currentTimeMillis(),
    ): Boolean = withContext(Dispatchers.Default) {
        // Length counts UTF-16 chars, and a shorter password throws IllegalArgumentException
        // before anything is hashed or stored.
        require(password.length >= 6) { "Usá al menos seis caracteres." }
        // A new 16-byte salt on every call means the same password stores a different hash each
        // time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val credential = TutorPasswordEntity(
            accountId = accountId,
            passwordHash = Base64.getEncoder().encodeToString(derive(password, salt)),
            passwordSalt = Base64.getEncoder().encodeToString(salt),
            updatedAt = updatedAt,
            updatedBySource = source.name,
        )
        // Only a credential that actually won the save is queued for sync.
        database.tutorPasswordDao().saveIfWins(credential).also { saved ->
            if (saved) changeEnqueuer.enqueue(credential)
        }
    }

    internal suspend fun verify(accountId: String, password: String): Boolean =
        withContext(Dispatchers.Default) {
            // An account with no stored row returns false, just like a wrong password.
            val credential = database.tutorPasswordDao().get(accountId) ?: return@withContext false
            val expected = Base64.getDecoder().decode(credential.passwordHash)
            val salt = Base64.getDecoder().decode(credential.passwordSalt)
            // isEqual compares the whole arrays without stopping at the first differing byte.
            MessageDigest.isEqual(expected, derive(password, salt))
        }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        // Asking for 256 bits gives a 32-byte hash, which Base64 encodes as 44 characters.
        val spec = PBEKeySpec(password.toCharArray(), salt, 210_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's password chars even when key generation throws.
            spec.clearPassword()
        }
    }
}

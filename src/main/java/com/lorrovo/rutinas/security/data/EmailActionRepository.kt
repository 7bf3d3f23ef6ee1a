/*
 * Keeps one Firestore document per email-confirmed sensitive action, keyed by request id, and
 * moves it through its life in the order create, then optional resend, then complete, then
 * consumeOperation. cancel can stamp the document at any point, and a stamped document can no
 * longer be resent or completed. resend, complete and consumeOperation each read and write inside
 * a Firestore transaction, so two callers racing on the same request cannot both pass a check.
 * Each write and state check goes through the timestamp fields createdAt, expiresAt, usedAt,
 * completedAt, operationConsumedAt and cancelledAt.
 */
package com.lorrovo.rutinas.security.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.security.EmailLinkVerifier
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

@Singleton
class EmailActionRepository @Inject constructor() : EmailActionStore {
    /**
     * Looked up again on each access rather than stored, so every call reaches the default
     * Firestore instance.
     */
    private val firestore: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    override suspend fun create(
        requestId: String,
        action: String,
        targetAccountId: String,
        authorizedActorUid: String,
        emailAtIssuance: String,
        nonce: String,
        now: Long,
    ) {
        // set replaces any document already stored under requestId, so calling create twice starts
        // the request over with resendCount 0. For example, now = 1,000,000 gives expiresAt =
        // 1,900,000.
        firestore.collection(COLLECTION).document(requestId).set(
            mapOf(
                "requestId" to requestId,
                "actionType" to action,
                "targetAccountId" to targetAccountId,
                "authorizedActorUid" to authorizedActorUid,
                "emailAtIssuance" to emailAtIssuance,
                "createdAt" to Timestamp(Date(now)),
                "expiresAt" to Timestamp(Date(now + LIFETIME_MS)),
                "nonce" to nonce,
                "resendCount" to 0,
                "usedAt" to null,
                "completedAt" to null,
                "operationConsumedAt" to null,
                "cancelledAt" to null,
            ),
        ).await()
    }

    /**
     * Returns null when the resend is accepted. Otherwise it returns the expiry time in epoch ms,
     * or now when the document has no expiresAt, for example when it does not exist.
     */
    override suspend fun resend(requestId: String, nonce: String, now: Long): Long? {
        val ref = firestore.collection(COLLECTION).document(requestId)
        return firestore.runTransaction { tx ->
            val snapshot = tx.get(ref)
            val expiry = snapshot.getTimestamp("expiresAt")?.toDate()?.time ?: return@runTransaction now
            val resends = snapshot.getLong("resendCount")?.toInt() ?: 0
            // Whether the request can be resent is decided by EmailLinkVerifier from the count,
            // the expiry, the cancel stamp and now. This method only applies the answer.
            if (!EmailLinkVerifier.canResend(
                    resendCount = resends,
                    expiresAtEpochMs = expiry,
                    cancelled = snapshot.getTimestamp("cancelledAt") != null,
                    nowEpochMs = now,
                )
            ) {
                return@runTransaction expiry
            }
            // Rotating the nonce means a link carrying the earlier nonce no longer passes the
            // nonce check in complete.
            tx.update(
                ref,
                mapOf(
                    "resendCount" to resends + 1,
                    "nonce" to nonce,
                ),
            )
            null
        }.await()
    }

    /**
     * The transaction runs on the Firestore instance passed in, which shadows the class property.
     */
    override suspend fun complete(
        firestore: FirebaseFirestore,
        requestId: String,
        action: String,
        actorUid: String,
        nonce: String,
        now: Long,
        targetAccountId: String?,
    ): Boolean {
        val ref = firestore.collection(COLLECTION).document(requestId)
        return firestore.runTransaction { tx ->
            val snapshot = tx.get(ref)
            // A missing document or a missing expiry counts as a failed check.
            val expiry = snapshot.getTimestamp("expiresAt")?.toDate()?.time ?: return@runTransaction false
            // Every bound field must match. A null targetAccountId skips only the target check.
            // The comparison now < expiry is strict, so a call at exactly the expiry time fails.
            val ok = snapshot.getString("actionType") == action &&
                snapshot.getString("requestId") == requestId &&
                (targetAccountId == null || snapshot.getString("targetAccountId") == targetAccountId) &&
                snapshot.getString("authorizedActorUid") == actorUid &&
                snapshot.getString("nonce") == nonce &&
                snapshot.getTimestamp("usedAt") == null &&
                snapshot.getTimestamp("cancelledAt") == null &&
                now < expiry
            if (!ok) return@runTransaction false
            // Setting usedAt is what makes a second complete fail, and it is also what lets
            // consumeOperation succeed later.
            tx.update(
                ref,
                mapOf(
                    "usedAt" to FieldValue.serverTimestamp(),
                    "completedAt" to FieldValue.serverTimestamp(),
                ),
            )
            true
        }.await()
    }

    /**
     * Returns true at most once per completed request. It returns false when the document is
     * missing, not yet completed, or already consumed.
     */
    override suspend fun consumeOperation(requestId: String): Boolean {
        val ref = firestore.collection(COLLECTION).document(requestId)
        return firestore.runTransaction { tx ->
            val snapshot = tx.get(ref)
            if (!snapshot.exists() || snapshot.getTimestamp("usedAt") == null || snapshot.getTimestamp("operationConsumedAt") != null) {
                false
            } else {
                tx.update(ref, "operationConsumedAt", FieldValue.serverTimestamp())
                true
            }
        }.await()
    }

    /**
     * Firestore update fails on a missing document, so await throws in that case instead of
     * creating one.
     */
    override suspend fun cancel(requestId: String) {
        firestore.collection(COLLECTION).document(requestId).update(
            "cancelledAt",
            FieldValue.serverTimestamp(),
        ).await()
    }

    companion object {
        const val COLLECTION = "sensitive_action_validations"
        /**
         * 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
         */
        const val LIFETIME_MS = 15L * 60L * 1000L
        const val MAX_RESENDS = 3
    }
}

/*
 * Room access to the sensitive_action_validations table. Each row starts PENDING and leaves that
 * state through success, cancellation or expiry. Every status update is guarded by status =
 * 'PENDING', so only the first transition applies, and the returned row count tells the caller
 * whether it did.
 */
package com.lorrovo.rutinas.security.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SensitiveActionValidationDao {
    @Query("SELECT * FROM sensitive_action_validations WHERE requestId = :requestId")
    suspend fun get(requestId: String): SensitiveActionValidationEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun save(value: SensitiveActionValidationEntity)

    /**
     * Check and insert run inside one transaction. The method returns false without writing when
     * the actor already has a PENDING row.
     */
    @Transaction
    suspend fun saveIfNoPendingForActor(value: SensitiveActionValidationEntity): Boolean {
        if (hasPendingForActor(value.actorUid)) return false
        save(value); return true
    }

    @Query("SELECT EXISTS(SELECT 1 FROM sensitive_action_validations WHERE actorUid = :actorUid AND status = 'PENDING')")
    suspend fun hasPendingForActor(actorUid: String): Boolean

    /**
     * Returns 1 when the pending row was consumed, and 0 if the row is missing or already out of
     * PENDING.
     */
    @Query("UPDATE sensitive_action_validations SET status = 'SUCCEEDED', usedAt = :usedAt WHERE requestId = :requestId AND status = 'PENDING'")
    suspend fun markSuccess(requestId: String, usedAt: Long = System.currentTimeMillis()): Int

    @Query("UPDATE sensitive_action_validations SET status = :status, usedAt = :cancelledAt WHERE requestId = :requestId AND status = 'PENDING'")
    suspend fun cancel(requestId: String, status: String = "CANCELLED", cancelledAt: Long = System.currentTimeMillis()): Int

    /**
     * Unlike success and cancellation, leaves usedAt unset.
     */
    @Query("UPDATE sensitive_action_validations SET status = 'EXPIRED' WHERE requestId = :requestId AND status = 'PENDING'")
    suspend fun markExpired(requestId: String): Int

    /**
     * Deletes by expiresAt whatever the status, so a row still PENDING past its expiry is removed
     * without first being marked EXPIRED.
     */
    @Query("DELETE FROM sensitive_action_validations WHERE expiresAt < :now")
    suspend fun deleteExpired(now: Long = System.currentTimeMillis()): Int

    @Query("SELECT requestId FROM sensitive_action_validations WHERE status = 'PENDING'")
    suspend fun pendingRequestIds(): List<String>

    @Query("SELECT requestId FROM sensitive_action_validations WHERE actorUid = :actorUid AND status = 'PENDING'")
    suspend fun pendingRequestIdsForActor(actorUid: String): List<String>

    @Query("UPDATE sensitive_action_validations SET status = 'CANCELLED', usedAt = :cancelledAt WHERE status = 'PENDING'")
    suspend fun cancelAllPending(cancelledAt: Long = System.currentTimeMillis()): Int

    @Query("UPDATE sensitive_action_validations SET status = 'CANCELLED', usedAt = :cancelledAt WHERE actorUid = :actorUid AND status = 'PENDING'")
    suspend fun cancelAllForActor(actorUid: String, cancelledAt: Long = System.currentTimeMillis()): Int
}

package com.lorrovo.rutinas.security.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface TutorPasswordDao {
    @Query("SELECT * FROM tutor_credentials WHERE accountId = :id LIMIT 1")
    suspend fun get(id: String): TutorPasswordEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(value: TutorPasswordEntity)
    /**
     * REPLACE overwrites the whole counter row for that account and action.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveAttempts(value: SensitiveAttemptsEntity)
    @Query("SELECT * FROM sensitive_attempts WHERE accountId = :id AND action = :action LIMIT 1")
    suspend fun attempts(id: String, action: String): SensitiveAttemptsEntity?
    @Query("DELETE FROM tutor_credentials WHERE accountId = :id") suspend fun remove(id: String)

    /**
     * Saves [value] unless a tutor-set password would be overwritten by another source,
     * or the stored entry from the same source is at least as recent. Returns whether it was saved.
     */
    @Transaction
    suspend fun saveIfWins(value: TutorPasswordEntity): Boolean {
        val current = get(value.accountId)
        // A TUTOR entry is only replaced by another TUTOR entry, whatever the timestamps.
        if (current?.updatedBySource == "TUTOR" && value.updatedBySource != "TUTOR") return false
        // Within one source, only a strictly newer updatedAt wins. For example, 100 against a
        // stored 100 is rejected.
        if (current != null &&
            value.updatedBySource == current.updatedBySource &&
            value.updatedAt <= current.updatedAt
        ) return false
        // A different source that passed the check above wins regardless of updatedAt.
        save(value)
        return true
    }
}

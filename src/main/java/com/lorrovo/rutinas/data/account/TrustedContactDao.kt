/*
 * Room access to trusted contacts, always scoped by owner key. Both reads list the primary contact
 * first, then sort by name.
 */
package com.lorrovo.rutinas.data.account

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface TrustedContactDao {
    /**
     * Emits again whenever the table changes.
     */
    @Query("SELECT * FROM trusted_contacts WHERE ownerKey = :owner ORDER BY isPrimary DESC, name ASC")
    fun observe(owner: String): Flow<List<TrustedContactEntity>>

    @Query("SELECT * FROM trusted_contacts WHERE ownerKey = :owner ORDER BY isPrimary DESC, name ASC")
    suspend fun list(owner: String): List<TrustedContactEntity>

    /**
     * A row that clashes on (ownerKey, id), or on the unique (ownerKey, phone) pair, is deleted
     * and replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contacts: List<TrustedContactEntity>)

    @Query("DELETE FROM trusted_contacts WHERE ownerKey = :owner")
    suspend fun clear(owner: String)
}

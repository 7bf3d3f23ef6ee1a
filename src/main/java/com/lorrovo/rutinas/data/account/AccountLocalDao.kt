/*
 * Gives Room access to per-owner account rows keyed by ownerKey, and save replaces any existing
 * row with the same key.
 */
package com.lorrovo.rutinas.data.account

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountLocalDao {
    /**
     * Emits null while the owner has no row.
     */
    @Query("SELECT * FROM account_local WHERE ownerKey = :owner")
    fun observe(owner: String): Flow<AccountLocalEntity?>
    @Query("SELECT * FROM account_local WHERE ownerKey = :owner")
    suspend fun get(owner: String): AccountLocalEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(value: AccountLocalEntity)
    @Query("DELETE FROM account_local WHERE ownerKey = :owner") suspend fun remove(owner: String)
    /**
     * Deletes the owner and guest rows in one statement, and rows that do not exist are skipped.
     */
    @Query("DELETE FROM account_local WHERE ownerKey IN (:owner, :guest)") suspend fun clearAccount(owner: String, guest: String)
}

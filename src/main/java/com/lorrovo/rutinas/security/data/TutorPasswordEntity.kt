/*
 * Room row with one account's salted password hash, its update time and the source that wrote it.
 */
package com.lorrovo.rutinas.security.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tutor_credentials")
data class TutorPasswordEntity(
    @PrimaryKey val accountId: String,
    val passwordHash: String,
    val passwordSalt: String,
    val updatedAt: Long,
    val updatedBySource: String = "USUARIO",
)

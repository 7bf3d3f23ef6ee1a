package com.lorrovo.rutinas.data.account

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Local account preferences, kept separately for each owner. */
@Entity(tableName = "account_local")
data class AccountLocalEntity(
    @PrimaryKey val ownerKey: String,
    val contactsConfigurationComplete: Boolean = false,
    val localPhoto: String? = null,
    val lastEmergencyCallAt: Long? = null,
    val updatedAt: Long = 0,
    val version: Long = 0,
    val displayName: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val linkedName: String? = null,
    val pendingDeletion: Boolean = false,
    val syncConflict: Boolean = false
)

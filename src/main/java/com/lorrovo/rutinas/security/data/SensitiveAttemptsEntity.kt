/*
 * Room row holding the failed-attempt count and block deadline, one for each accountId and action
 * pair.
 */
package com.lorrovo.rutinas.security.data

import androidx.room.Entity

@Entity(tableName = "sensitive_attempts", primaryKeys = ["accountId", "action"])
data class SensitiveAttemptsEntity(
    val accountId: String,
    val action: String,
    val failedAttempts: Int = 0,
    val blockedUntil: Long = 0L,
)

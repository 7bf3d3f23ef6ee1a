/*
 * Room row for one sensitive-action validation request, keyed by requestId, holding its status,
 * attempt count, block deadline and expiry.
 */
package com.lorrovo.rutinas.security.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * usedAt, cancelledAt and operationConsumedAt default to null, and both counters start at zero.
 */
@Entity(tableName = "sensitive_action_validations")
data class SensitiveActionValidationEntity(
    @PrimaryKey val requestId: String,
    val action: String,
    val accountId: String,
    val actorUid: String,
    val status: String,
    val failedAttempts: Int = 0,
    val blockedUntil: Long = 0L,
    val createdAt: Long,
    val expiresAt: Long,
    val usedAt: Long? = null,
    val cancelledAt: Long? = null,
    val operationConsumedAt: Long? = null,
)

/*
 * Contact record whose id defaults to a random UUID and whose assignment time defaults to the
 * current clock.
 */
package com.lorrovo.rutinas.domain.model

import java.util.UUID

data class TrustedContact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String,
    val relation: String? = null,
    val countryCode: String? = null,
    val isPrimary: Boolean = false,
    val assignedAt: Long = System.currentTimeMillis()
)

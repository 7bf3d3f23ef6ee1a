/*
 * Gives a revocation cutoff that never moves backward; for example, now=50 and existing=80 give
 * 80.
 */
package com.lorrovo.rutinas.data.account

import kotlin.math.max

object SessionRevocationPolicy {
    fun nextValidAfter(nowEpochSeconds: Long, existingValidAfter: Long?) =
        max(nowEpochSeconds, existingValidAfter ?: 0L)

}

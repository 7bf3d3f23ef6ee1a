/*
 * Decides whether a reminder alarm firing now should notify, and for which offset in minutes,
 * allowing a wider window when delivery is restricted.
 */
package com.lorrovo.rutinas.data.notifications

import java.time.Duration
import java.time.Instant

object ReminderDeliveryPolicy {
    const val NORMAL_TOLERANCE_SECONDS = 60L
    const val RESTRICTED_TOLERANCE_SECONDS = 15L * 60L

    fun deliveryOffset(
        requested: Int,
        scheduled: Set<Int>,
        shown: Set<Int>,
        occurrence: Instant,
        now: Instant,
        restricted: Boolean,
    ): Int? {
        if (requested !in scheduled || !now.isBefore(occurrence)) return null
        val due = occurrence.minusSeconds(requested * 60L)
        val tolerance = if (restricted) RESTRICTED_TOLERANCE_SECONDS else NORMAL_TOLERANCE_SECONDS
        if (now.isBefore(due) || !now.isBefore(due.plusSeconds(tolerance))) return null
        // For example, take occurrence 10:00, scheduled {5, 15}, requested 15, restricted, and now
        // 9:55:10. Both offsets are already due, so 5 is returned, or null if 5 was shown.
        return scheduled
            .filter { !now.isBefore(occurrence.minusSeconds(it * 60L)) }
            .minOrNull()
            ?.takeIf { it !in shown }
    }

    /**
     * Rounds up to whole minutes, never below 1: 90 s gives 2.
     */
    fun remainingMinutes(occurrence: Instant, now: Instant): Long =
        ((Duration.between(now, occurrence).toMillis() + 59_999L) / 60_000L).coerceAtLeast(1L)
}

package com.lorrovo.rutinas.data.notifications

import java.time.Instant

/**
 * For a 09:00 occurrence at now 08:57, only the 1-minute reminder (08:59) is kept.
 */
data class NextRoutinePlan(val routine: RoutineSchedule, val occurrence: Instant) {
    // Reminder times keyed by minutes before the occurrence, only those still in the future.
    fun reminders(now: Instant): Map<Int, Instant> =
        listOf(10, 5, 1).associateWith { minutes -> occurrence.minusSeconds(minutes * 60L) }
            .filterValues { it.isAfter(now) }
}

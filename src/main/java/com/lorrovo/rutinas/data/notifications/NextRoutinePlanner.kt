/*
 * Picks the earliest upcoming occurrence across all routines by scanning today and the next seven
 * days, or returns null when none qualifies.
 */
package com.lorrovo.rutinas.data.notifications

import java.time.Instant
import java.time.ZoneId

object NextRoutinePlanner {
    fun next(routines: List<RoutineSchedule>, now: Instant, zone: ZoneId): NextRoutinePlan? {
        val today = now.atZone(zone).toLocalDate()
        // When two routines fall on the same instant, the one with the lower id wins.
        return routines.flatMap { routine ->
            (0..7L).mapNotNull { offset ->
                val date = today.plusDays(offset)
                // Days use ISO numbers, 1 for Monday to 7 for Sunday; an eighth date lets a
                // routine whose time already passed today recur next week.
                if (routine.days.contains(date.dayOfWeek.value)) {
                    // In a daylight-saving overlap the earlier instant is taken.
                    val occurrence = date.atTime(routine.time).atZone(zone)
                        .withEarlierOffsetAtOverlap().toInstant()
                    occurrence.takeIf { it.isAfter(now) }?.let { NextRoutinePlan(routine, it) }
                } else null
            }
        }.minWithOrNull(compareBy<NextRoutinePlan> { it.occurrence }.thenBy { it.routine.id })
    }
}

/*
 * Immutable value pairing a routine id and revision with its days and time.
 */
package com.lorrovo.rutinas.data.notifications

import java.time.LocalTime

data class RoutineSchedule(
    val id: String,
    val revision: Long,
    val days: Set<Int>,
    val time: LocalTime,
)

/*
 * Holds one finished routine execution, with start and end times in epoch milliseconds, and
 * derives its duration and completion date from those times.
 */
package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.data.notifications.ExecutionSyncState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class ExecutionHistoryEntry(
    val id: String,
    val routine: Rutina,
    val startedAt: Long,
    val completedAt: Long,
    val syncState: ExecutionSyncState = ExecutionSyncState.CONFIRMED,
) {
    /**
     * Clamped to zero, so startedAt 1000 and completedAt 400 give 0.
     */
    val durationMillis: Long
        get() = (completedAt - startedAt).coerceAtLeast(0L)

    fun completedOn(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(completedAt).atZone(zone).toLocalDate()
}

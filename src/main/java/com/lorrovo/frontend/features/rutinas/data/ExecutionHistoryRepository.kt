package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.rutinas.data.notifications.ExecutionSyncState

/**
 * Merges by id, then sorts newest completedAt first, with ties ordered by id so the order is
 * stable.
 */
internal fun mergeHistoryEntries(
    current: List<ExecutionHistoryEntry>,
    incoming: List<ExecutionHistoryEntry>,
): List<ExecutionHistoryEntry> =
    current.associateByTo(LinkedHashMap()) { it.id }
        .apply {
            incoming.forEach { entry ->
                val existing = this[entry.id]
                // A confirmed entry is never replaced by an unconfirmed one
                if (
                    existing?.syncState == ExecutionSyncState.CONFIRMED &&
                    entry.syncState != ExecutionSyncState.CONFIRMED
                ) {
                    return@forEach
                }
                // Otherwise incoming wins, including a later duplicate id within incoming itself.
                this[entry.id] = entry
            }
        }
        .values
        .sortedWith(compareByDescending<ExecutionHistoryEntry> { it.completedAt }.thenBy { it.id })

/*
 * States that state assigns to an execution from its stored receipts.
 */
package com.lorrovo.rutinas.data.notifications

enum class ExecutionSyncState { PENDING, CONFIRMED, REJECTED, LOCAL_ONLY }

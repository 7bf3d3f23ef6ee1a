/*
 * Sends a manual notification for one routine to an assisted user and returns a
 * RoutineNotificationResult.
 */
package com.lorrovo.rutinas.domain.repository

interface RoutineNotificationSender {
    suspend fun sendManual(
        assistedUid: String,
        routineId: String,
        routineName: String,
        scheduledLocalTime: String,
    ): RoutineNotificationResult
}

/*
 * Models a send outcome as a closed set: sent, no enabled devices, or a failure that carries a
 * message.
 */
package com.lorrovo.rutinas.domain.repository

sealed class RoutineNotificationResult {
    data object Sent : RoutineNotificationResult()

    data object NoEnabledDevices : RoutineNotificationResult()

    data class Failed(val message: String) : RoutineNotificationResult()
}

/*
 * Asks the backend to push a manual routine notification to an assisted user and maps the reply
 * onto a RoutineNotificationResult.
 */
package com.lorrovo.rutinas.data.notifications

import com.lorrovo.rutinas.data.backend.HelpiBackendClient
import com.lorrovo.rutinas.domain.repository.RoutineNotificationResult
import com.lorrovo.rutinas.domain.repository.RoutineNotificationSender
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FirebaseRoutineNotificationSender @Inject constructor(
    private val backend: HelpiBackendClient
) : RoutineNotificationSender {
    override suspend fun sendManual(
        assistedUid: String,
        routineId: String,
        routineName: String,
        scheduledLocalTime: String
    ): RoutineNotificationResult = runCatching {
        // A reply that is not a map makes the cast throw, and any thrown exception ends in the
        // generic "No se pudo enviar el aviso." failure from getOrDefault.
        val result = backend.call(
            "sendRoutineNotification",
            mapOf(
                "assistedUid" to assistedUid,
                "routineId" to routineId,
                "routineName" to routineName,
                "scheduledLocalTime" to scheduledLocalTime
            )
        ) as Map<*, *>?
        when {
            // Skip reasons are checked before the count, so a null reply, a sent value of 0, or a
            // missing or non-numeric one all become a delivery failure, while sent = 2 gives Sent.
            result?.get("skipped") == "no-enabled-devices" ||
                result?.get("skipped") == "disabled" -> RoutineNotificationResult.NoEnabledDevices
            (result?.get("sent") as? Number)?.toInt()?.let { it > 0 } != true ->
                RoutineNotificationResult.Failed("No se pudo entregar el aviso.")
            else -> RoutineNotificationResult.Sent
        }
    }.getOrDefault(RoutineNotificationResult.Failed("No se pudo enviar el aviso."))
}

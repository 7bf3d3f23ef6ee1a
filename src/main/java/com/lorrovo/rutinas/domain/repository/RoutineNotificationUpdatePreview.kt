/*
 * Carries what previewUpdate proposes: the affected config ids plus the routine's name, days and
 * local time.
 */
package com.lorrovo.rutinas.domain.repository

data class RoutineNotificationUpdatePreview(
    val configIds: List<String>,
    val routineName: String,
    val scheduledDays: List<Int>,
    val scheduledLocalTime: String,
)

/*
 * Defines a two-step update. previewUpdate builds a preview for a routine or returns null, and
 * confirmUpdate then takes that preview, the routine and whether the user accepted.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.Rutina

interface RoutineNotificationConfigRepository {
    suspend fun previewUpdate(routine: Rutina): RoutineNotificationUpdatePreview?

    suspend fun confirmUpdate(
        preview: RoutineNotificationUpdatePreview,
        routine: Rutina,
        accepted: Boolean,
    )
}

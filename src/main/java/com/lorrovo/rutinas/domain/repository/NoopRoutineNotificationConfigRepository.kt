/*
 * Implements RoutineNotificationConfigRepository so that neither step does anything.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.Rutina

class NoopRoutineNotificationConfigRepository : RoutineNotificationConfigRepository {
    /**
     * Always returns null, so callers never get a preview to pass to confirmUpdate.
     */
    override suspend fun previewUpdate(routine: Rutina): RoutineNotificationUpdatePreview? = null

    override suspend fun confirmUpdate(
        preview: RoutineNotificationUpdatePreview,
        routine: Rutina,
        accepted: Boolean,
    ) = Unit
}

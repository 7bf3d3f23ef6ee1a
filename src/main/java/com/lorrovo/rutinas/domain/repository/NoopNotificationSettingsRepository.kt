/*
 * Supplies a NotificationSettingsRepository that has no effect. settings emits one default
 * RemoteNotificationSettings, and every suspend call returns at once without doing anything.
 */
package com.lorrovo.rutinas.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class NoopNotificationSettingsRepository : NotificationSettingsRepository {
    /**
     * The default instance is enabled, has parental lock off and has the device unregistered.
     */
    override val settings: Flow<RemoteNotificationSettings> =
        flowOf(RemoteNotificationSettings())

    override suspend fun refresh() = Unit
    override suspend fun registerCurrentDevice() = Unit
    override suspend fun setEnabled(enabled: Boolean) = Unit
    override suspend fun setParentalLock(enabled: Boolean) = Unit
}

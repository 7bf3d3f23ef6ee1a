/*
 * Declares the remote notification settings contract: a settings stream plus calls to refresh it,
 * register this device and toggle the enabled and parental-lock flags.
 */
package com.lorrovo.rutinas.domain.repository

import kotlinx.coroutines.flow.Flow

interface NotificationSettingsRepository {
    val settings: Flow<RemoteNotificationSettings>

    suspend fun refresh()
    suspend fun registerCurrentDevice()
    suspend fun setEnabled(enabled: Boolean)
    suspend fun setParentalLock(enabled: Boolean)
}

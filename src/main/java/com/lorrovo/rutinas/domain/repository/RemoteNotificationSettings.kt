/*
 * Holds the notification flags. A default instance is enabled, unlocked and unregistered.
 */
package com.lorrovo.rutinas.domain.repository

data class RemoteNotificationSettings(
    val enabled: Boolean = true,
    val parentalLock: Boolean = false,
    val deviceRegistered: Boolean = false,
)

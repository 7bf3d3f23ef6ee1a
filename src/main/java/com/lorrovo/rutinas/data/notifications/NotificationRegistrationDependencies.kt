package com.lorrovo.rutinas.data.notifications

/**
 * Groups the device, execution and clock sync collaborators that registration uses.
 */
interface NotificationRegistrationDependencies {
    fun devices(): NotificationDeviceRegistration
    fun executions(): ExecutionNotificationSync
    fun clock(): NotificationClockSync
}

/*
 * A Hilt entry point on the singleton component, so code that isn't injected can fetch these three
 * notification dependencies.
 */
package com.lorrovo.rutinas.data.notifications

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface NotificationRegistrationDependencies {
    fun devices(): NotificationDeviceRegistration
    fun executions(): ExecutionNotificationSync
    fun clock(): NotificationClockSync
}

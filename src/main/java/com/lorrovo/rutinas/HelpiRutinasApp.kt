/*
 * Starts the app's background services once per process. It first confirms the bundled Firebase
 * project, then lets Hilt inject the fields. It then activates execution notifications and routine
 * reminders, schedules the cleanup worker and launches two IO coroutines. One coroutine cancels
 * pending sensitive actions, and the other watches the account session and refreshes the
 * notification device registration when the user changes.
 */
package com.lorrovo.rutinas

import android.app.Application
import com.google.firebase.FirebaseApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.notifications.ExecutionNotificationSync
import com.lorrovo.rutinas.data.notifications.NextRoutineReminders
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration
import com.lorrovo.rutinas.data.notifications.NotificationRegistrationWorker
import com.lorrovo.rutinas.data.sync.SensitiveActionCleanupWorker
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
open class HelpiRutinasApp : Hilt_HelpiRutinasApp() {
    @Inject lateinit var executionNotifications: ExecutionNotificationSync
    @Inject lateinit var nextRoutineReminders: NextRoutineReminders
    @Inject lateinit var notificationDevices: NotificationDeviceRegistration
    @Inject lateinit var pendingCleanup: SensitiveActionPendingCleanup
    @Inject lateinit var session: AccountSessionProvider

    override fun onCreate() {
        // Runs before super.onCreate, which performs the Hilt injection, so none of the lateinit
        // fields may be read until after the next line.
        initializeConfiguredFirebase()
        super.onCreate()
        executionNotifications.activate()
        nextRoutineReminders.start()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            pendingCleanup.cancelOnProcessStart()
        }
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var previousUid: String? = null
            session.changes.collect { current ->
                if (current?.uid != previousUid || current == null) {
                    // Example: going from signed out to user A only enqueues registration; A to B
                    // invalidates the old association and enqueues again; B to signed out, or a
                    // repeated null, only invalidates.
                    if (previousUid != null || current == null) notificationDevices.invalidateLocalAssociation()
                    if (current != null) NotificationRegistrationWorker.enqueue(this@HelpiRutinasApp)
                    previousUid = current?.uid
                }
            }
        }
        SensitiveActionCleanupWorker.schedule(this)
    }

    /** Fails fast when the bundled Firebase project is not the production one. */
    private fun initializeConfiguredFirebase() {
        val options = FirebaseApp.getInstance().options
        // A mismatch makes check throw IllegalStateException, which stops application start-up.
        check(options.projectId == "helpi-firestore") { "Firebase project does not match the production build." }
    }
}

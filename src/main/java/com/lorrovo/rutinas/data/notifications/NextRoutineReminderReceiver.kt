/*
 * Handles the reminder broadcast off the main thread: the injected reminders object processes the
 * intent on an IO coroutine, and any failure other than cancellation requests a reconciliation
 * instead.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class NextRoutineReminderReceiver : Hilt_NextRoutineReminderReceiver() {
    @Inject lateinit var reminders: NextRoutineReminders
    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt-generated base injects fields here, so this must run before reminders is used.
        super.onReceive(context, intent)
        // Keeps the broadcast alive past onReceive; finish sits in finally so it is released even
        // if reconciliation throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                reminders.receive(intent)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                reminders.requestReconciliation()
            } finally {
                pending.finish()
            }
        }
    }
}

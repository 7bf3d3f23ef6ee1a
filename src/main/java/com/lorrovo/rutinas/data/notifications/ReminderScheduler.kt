/*
 * Schedules one-off reminder alarms through AlarmManager, each delivering a broadcast to
 * ReminderReceiver that carries the title, text, sound and vibration flags and, for routine
 * starts, the routine id. Every scheduled request code is stored in GeneralPreferencesDataStore so
 * that cancelAll can rebuild and cancel the matching PendingIntents later. A collector started at
 * construction calls cancelAll whenever the notifications setting turns off, and schedule reads
 * that setting before each alarm.
 */
package com.lorrovo.rutinas.data.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Singleton
class ReminderScheduler @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val preferences: GeneralPreferencesDataStore
) {
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Drop every pending reminder as soon as notifications get switched off.
        scope.launch {
            // Reacts only when notificationsEnabled changes, and also to the first emission, so a
            // disabled setting at startup clears stored reminders too.
            preferences.preferences
                .distinctUntilChangedBy { it.notificationsEnabled }
                .collect { settings -> if (!settings.notificationsEnabled) cancelAll() }
        }
    }

    suspend fun scheduleStart(
        routineId: String,
        triggerAtEpochMs: Long,
        title: String,
        text: String
    ) = schedule("start:$routineId", triggerAtEpochMs, title, text)

    suspend fun scheduleNextStep(
        executionId: String,
        triggerAtEpochMs: Long,
        title: String,
        text: String
    ) = schedule("step:$executionId", triggerAtEpochMs, title, text)

    suspend fun cancelAll() {
        // Ids come from rememberReminder in schedule, so reminders skipped while notifications
        // were off are never in this list.
        preferences.consumeReminderIds().forEach(::cancel)
    }

    private suspend fun schedule(
        key: String,
        triggerAtEpochMs: Long,
        title: String,
        text: String
    ) {
        // Throws IllegalArgumentException for a past or current time, before any preference is
        // read.
        require(triggerAtEpochMs > System.currentTimeMillis()) { "El recordatorio debe ser futuro." }
        val settings = preferences.preferences.first()
        if (!settings.notificationsEnabled) return
        // The same key always gives the same id, so rescheduling "start:r1" reuses its request
        // code and action, and FLAG_UPDATE_CURRENT replaces the earlier alarm.
        val id = key.hashCode()
        val intent = pendingIntent(
            id,
            title,
            text,
            settings.soundEnabled,
            settings.vibrationEnabled,
            routineId = key.removePrefix("start:").takeIf { key.startsWith("start:") }
        )
        // Below Android 12 no exact-alarm check is needed; otherwise, without that permission, the
        // inexact set is used and delivery may be deferred.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtEpochMs,
                intent
            )
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, triggerAtEpochMs, intent)
        }
        preferences.rememberReminder(id)
    }

    private fun cancel(id: Int) {
        // Extras are not part of Intent matching, so empty text still finds the alarm by request
        // code and action.
        alarms.cancel(pendingIntent(id, "", "", false, false))
    }

    private fun pendingIntent(
        id: Int,
        title: String,
        text: String,
        sound: Boolean,
        vibration: Boolean,
        routineId: String? = null
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        id,
        Intent(context, ReminderReceiver::class.java)
            .setAction("$ACTION_PREFIX.$id")
            .putExtra("title", title)
            .putExtra("text", text)
            .putExtra("sound", sound)
            .putExtra("vibration", vibration)
            .putExtra("routine_id", routineId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private companion object {
        const val ACTION_PREFIX = "com.lorrovo.rutinas.REMINDER"
    }
}

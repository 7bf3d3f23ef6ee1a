/*
 * Runs the real application's reminder path under Robolectric on the wall clock. It stores a
 * routine that starts soon in RoomProvider's database and sets the app's session to that user. It
 * waits until both alarms for the routine exist, sleeps until the one-minute alarm is due and
 * fires it. Then it follows the resulting notification's content intent into MainActivity. Alarms
 * are identified by the action string built from uid, routine id and start instant, plus a suffix:
 * .1 is the reminder checked here, and the .0 alarm must be scheduled too. A run can take up to
 * about two minutes.
 */
package com.lorrovo.rutinas.data.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.local.RutinaEntity
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.eventually
import com.lorrovo.rutinas.presentation.MainActivity
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** HelpiRutinasApp starts NextRoutineReminders: exact alarms → NextRoutineReminderReceiver → notification → MainActivity. */
@RunWith(AndroidJUnit4::class)
class NextRoutineRemindersTest {
    /**
     * The test uses the real HelpiRutinasApp, so its startup code, including the reminders, is
     * running.
     */
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    @Test
    fun theOneMinuteReminderIsPostedAtItsTimeAndOpensMainActivity() = runBlocking {
        // Lets the scheduler use exact alarms instead of falling back.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Without this grant, posting notifications would be blocked on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = signInNewUser()
        // The reminders run on the wall clock: the routine starts a minute after the next whole
        // minute, so its one-minute reminder falls due at that minute.
        val zone = ZoneId.systemDefault()
        var reminderAt = Instant.now().truncatedTo(ChronoUnit.MINUTES).plus(1, ChronoUnit.MINUTES)
        // Keeps at least five seconds of lead time for scheduling. For example, at 10:15:57 the
        // first choice is 10:16:00, only 3 s away, so the reminder moves to 10:17:00 and the
        // routine starts at 10:18.
        if (reminderAt.toEpochMilli() - System.currentTimeMillis() < 5_000) reminderAt = reminderAt.plus(1, ChronoUnit.MINUTES)
        val start = reminderAt.plus(1, ChronoUnit.MINUTES).atZone(zone)
        // One timestamp is used for both the creation and update fields.
        val now = System.currentTimeMillis()
        // dias holds the ISO weekday, Monday being 1, of the start. horaInicio is zero-padded, so
        // 9:05 is written as "09:05".
        RoomProvider.get(app).rutinaDao().guardarRutina(
            RutinaEntity(
                "r1", uid, "PERSONALIZADA", "Mañana", null, "[${start.dayOfWeek.value}]",
                "%02d:%02d".format(start.hour, start.minute), "ACTIVA", false, false, 1, now, now,
            )
        )

        // The session comes from the application's Hilt entry point, so updating it reaches the
        // components the app already started.
        val session = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java).session()
        (session as AccountSessionProvider).update(UsuarioSesion(uid, Rol.USUARIO))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The base action, which encodes uid, routine id and the start in epoch milliseconds.
        val action = "com.lorrovo.next.$uid.r1.${start.toInstant().toEpochMilli()}"
        var reminder: ShadowAlarmManager.ScheduledAlarm? = null
        // Scheduling happens asynchronously after the session update, so the test polls until both
        // alarms are registered.
        eventually("the reminder alarms") {
            reminder = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == "$action.1" }
            reminder != null && alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == "$action.0" }
        }
        // The one-minute reminder must be set for exactly one minute before the start.
        assertEquals(reminderAt.toEpochMilli(), reminder!!.triggerAtMs)

        // Waits in real time until the trigger, so the receiver sees the clock at the due minute.
        // maxOf guards against a negative sleep when the time has already passed.
        Thread.sleep(maxOf(0, reminder!!.triggerAtMs - System.currentTimeMillis()))
        // Firing the alarm sends its PendingIntent to the receiver.
        alarms.fireAlarm(reminder!!)
        // Runs the queued broadcast delivery on the main looper.
        ShadowLooper.idleMainLooper()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls because the receiver may post the notification off the main thread.
        eventually("the reminder notification") { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Tu rutina esta por comenzar", notification.extras.getString("android.title"))
        assertEquals("La rutina comienza en 1 minuto.", notification.extras.getString("android.text"))

        notification.contentIntent.send()
        // Robolectric records activities started by the intent instead of launching them.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // A missing bundle becomes an empty one, so the checks below fail on the values rather
        // than with a null pointer.
        val payload = opened.getBundleExtra("notification_data") ?: Bundle()
        assertEquals("routine.reminder", payload.getString("eventType"))
        assertEquals("r1", payload.getString("resourceId"))
        assertEquals(uid, payload.getString("recipientUid"))
    }
}

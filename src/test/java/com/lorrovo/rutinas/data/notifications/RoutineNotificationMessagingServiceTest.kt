/*
 * Feeds RemoteMessage data maps straight into onMessageReceived and counts what reaches the
 * NotificationManager shadow. One valid push for the signed-in user is posted, and tapping it
 * opens MainActivity with the resource id. Three more pushes follow: one for another uid, one
 * already expired, and one repeating the first exactly. The count must stay at one. The foreign
 * and expired variants get new eventIds, so only the check under test can reject them.
 */
package com.lorrovo.rutinas.data.notifications

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.presentation.MainActivity
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A push message reaching RoutineNotificationMessagingService becomes a notification, under its checks. */
@RunWith(AndroidJUnit4::class)
class RoutineNotificationMessagingServiceTest {
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aPushForTheSignedInUserIsPostedAndForeignExpiredOrRepeatedOnesAreNot() = runBlocking {
        // Without this grant the service could not post anything on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = signInNewUser()
        val session = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java).session()
        (session as AccountSessionProvider).update(UsuarioSesion(uid, Rol.USUARIO))
        val service = Robolectric.setupService(RoutineNotificationMessagingService::class.java)
        // expiresAt is an hour ahead, written in ISO-8601 by Instant.toString.
        val push = mapOf(
            "schemaVersion" to "1", "eventId" to "evt-1", "eventType" to "routine.updated", "recipientUid" to uid,
            "ownerUid" to uid, "resourceId" to "r1", "resourceRevision" to "2", "destination" to "routines",
            "expiresAt" to Instant.now().plusSeconds(3600).toString(), "title" to "Rutina cambiada", "body" to "Mañana cambió.",
        )
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Called synchronously, and the notification is asserted right away without waiting.
        service.onMessageReceived(RemoteMessage(push))

        // single() also fails if the message posted more than one notification.
        val notification = notifications.allNotifications.single()
        assertEquals("Rutina cambiada", notification.extras.getString("android.title"))
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The tap's intent carries the push fields in the notification_data bundle.
        assertEquals("r1", opened.getBundleExtra("notification_data")!!.getString("resourceId"))

        // A new eventId, so the only difference that can reject it is the other recipient.
        service.onMessageReceived(RemoteMessage(push + mapOf("eventId" to "evt-2", "recipientUid" to "otra-persona")))
        // It expired 60 seconds ago, with its own eventId so it is not taken as a repeat.
        service.onMessageReceived(RemoteMessage(push + mapOf("eventId" to "evt-3", "expiresAt" to Instant.now().minusSeconds(60).toString())))
        // The identical map with eventId evt-1 again, so only duplicate detection can stop it.
        service.onMessageReceived(RemoteMessage(push))
        assertEquals(1, notifications.allNotifications.size)
    }
}

/*
 * Shows a push message as a notification only when the session user and the Firebase user match,
 * the payload parses, the stored preferences enable notifications and the system allows posting.
 * Each event is recorded in a private shared-preferences file, keyed by uid and event id with its
 * expiry in millis, under a class-wide lock, so a live event is not shown twice. The channel is
 * chosen from the sound and vibration preferences. The session is checked again just before
 * posting, and the notification times out when the event expires.
 */
package com.lorrovo.rutinas.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.presentation.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@AndroidEntryPoint(FirebaseMessagingService::class)
class RoutineNotificationMessagingService : Hilt_RoutineNotificationMessagingService() {
    @Inject lateinit var preferences: GeneralPreferencesDataStore
    @Inject lateinit var session: SessionProvider

    /**
     * A new token only schedules re-registration through the worker; the token value itself is not
     * used here.
     */
    override fun onNewToken(token: String) {
        NotificationRegistrationWorker.enqueue(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val activeSession = session.usuarioActual() ?: return
        val sessionUid = activeSession.uid
        if (FirebaseAuth.getInstance().currentUser?.uid != sessionUid) return
        val payload = NotificationPayload.parse(message.data, sessionUid) ?: return
        // Blocks this callback on the IO dispatcher until the data store emits its first
        // preferences snapshot.
        val current = runBlocking(Dispatchers.IO) { preferences.preferences.first() }
        val preferenceAuthorized = current.notificationsEnabled
        if (!preferenceAuthorized) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = NotificationManagerCompat.from(this)
        if (!manager.areNotificationsEnabled()) return

        val deduplication = getSharedPreferences("notification_events", MODE_PRIVATE)
        val eventKey = "$sessionUid:${payload.eventId}"
        val nowMillis = Instant.now().toEpochMilli()
        synchronized(RoutineNotificationMessagingService::class.java) {
            // The stored value is the event's expiry, so a value later than now means the event is
            // still live and already shown. An expired entry, e.g. stored 1000 with now at 2000,
            // lets the event show again.
            if (deduplication.getLong(eventKey, 0L) > nowMillis) return
            val active = deduplication.all.filterValues { (it as? Long ?: 0L) > nowMillis }
            // Caps live entries at 5,000; once reached, new events are dropped instead of growing
            // the file.
            if (active.size >= 5_000) return
            deduplication.edit().apply {
                // Drop expired entries and remember this event until it expires.
                deduplication.all.keys.filterNot(active::containsKey).forEach(::remove)
                // commit writes synchronously; if it fails, nothing is shown, so an unrecorded
                // event never reaches the screen.
                if (!putLong(eventKey, payload.expiresAt.toEpochMilli()).commit()) return
            }
        }

        // Channel sound and vibration cannot be changed after creation, so the id encodes both
        // flags; sound on with vibration off gives helpi_updates_true_false.
        val channelId = "helpi_updates_${current.soundEnabled}_${current.vibrationEnabled}"
        val channel = NotificationChannel(channelId, "Actualizaciones de Helpi", NotificationManager.IMPORTANCE_DEFAULT).apply {
            if (!current.soundEnabled) setSound(null, null)
            enableVibration(current.vibrationEnabled)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // The action is unique per uid and event, so FLAG_UPDATE_CURRENT with request code 0
        // updates only this event's intent and does not overwrite another event's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .setAction("com.lorrovo.notification.$sessionUid.${payload.eventId}")
                .putExtra("notification_data", Bundle().apply {
                    message.data.forEach { (key, value) -> putString(key, value) }
                }),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Rechecks both identities after the blocking read and disk write, since the user may have
        // signed out or switched accounts meanwhile.
        val currentSession = session.usuarioActual()
        if (currentSession?.uid != sessionUid || FirebaseAuth.getInstance().currentUser?.uid != sessionUid) return
        // Tag eventKey with id 0 makes a repeat post for the same event replace the old
        // notification; the timeout is the event's remaining lifetime.
        manager.notify(
            eventKey,
            0,
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pendingIntent)
                .addAction(0, "Abrir", pendingIntent)
                .setTimeoutAfter(payload.expiresAt.toEpochMilli() - nowMillis)
                .setAutoCancel(true)
                .build()
        )
    }
}

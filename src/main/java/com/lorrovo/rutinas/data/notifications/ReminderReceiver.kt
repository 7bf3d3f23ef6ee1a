/*
 * Posts a routine reminder notification from the title, text, routine id and sound and vibration
 * flags carried in the broadcast intent. It returns without posting when notification permission
 * is required and not granted. The two flags select one of four channels. When a routine id is
 * present, a Start action is added that opens the app's execution deep link for that routine.
 */
package com.lorrovo.rutinas.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val notifications = NotificationManagerCompat.from(context)
        val channels = context.getSystemService(NotificationManager::class.java)
        val sound = intent.getBooleanExtra(EXTRA_SOUND, true)
        val vibration = intent.getBooleanExtra(EXTRA_VIBRATION, false)
        // Each flag combination gets its own channel because a channel's sound and vibration are
        // fixed once it exists. When the extras are absent, sound defaults to on and vibration to
        // off.
        val channelId = "routine_reminders_${if (sound) "sound" else "quiet"}_${if (vibration) "vibrate" else "still"}"
        val routineId = intent.getStringExtra(EXTRA_ROUTINE_ID)
        val routeIntent = routineId?.let {
            Intent(Intent.ACTION_VIEW, Uri.parse("helpi://rutinas/ejecucion/$it"))
                .setPackage(context.packageName)
        }
        val action = routeIntent?.let {
            // Using the routine id's hash as the request code keeps one PendingIntent per routine,
            // and FLAG_UPDATE_CURRENT refreshes that PendingIntent's intent.
            PendingIntent.getActivity(
                context,
                routineId.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        channels.createNotificationChannel(NotificationChannel(channelId, "Recordatorios de rutinas", NotificationManager.IMPORTANCE_DEFAULT).apply {
            enableVibration(vibration)
            if (!sound) setSound(null, null)
        })
        // Reminders with the same intent action share an id and replace each other, while all
        // reminders without an action share id 0.
        val id = intent.action?.hashCode() ?: 0
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE) ?: "")
            .setContentText(intent.getStringExtra(EXTRA_TEXT) ?: "")
            .setVibrate(if (vibration) longArrayOf(0L, 180L) else longArrayOf(0L))
            .setSilent(!sound && !vibration)
            .setAutoCancel(true)
        action?.let { builder.addAction(0, "Empezar", it) }
        notifications.notify(id, builder.build())
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_ROUTINE_ID = "routine_id"
        const val EXTRA_SOUND = "sound"
        const val EXTRA_VIBRATION = "vibration"
    }
}

/*
 * Keeps a single upcoming-routine reminder plan, stored as JSON in SharedPreferences, in step with
 * the signed-in user's routines, the general preferences and the power state. start turns every
 * change of user, routine rows or preferences, plus power-save and idle broadcasts, into
 * reconcile. reconcile finds the next occurrence, rewrites the stored plan, cancels the previous
 * plan's alarms and sets one alarm per reminder offset and one at the occurrence itself. Alarm
 * broadcasts return through receive: offset 0 starts a new reconcile, while offsets 1, 5 and 10 go
 * to deliver, which rechecks the plan against the database and settings before posting. reconcile
 * and deliver share the stored plan and run under one mutex.
 */
package com.lorrovo.rutinas.data.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.local.RutinaEntity
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.MainActivity

import dagger.hilt.android.qualifiers.ApplicationContext

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both reconcile and deliver read and rewrite the same stored plan, and only this instance's mutex
 * keeps them from interleaving.
 */
@Singleton
class NextRoutineReminders @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: AccountSessionProvider,
    private val preferences: GeneralPreferencesDataStore,
    private val clock: NotificationClockSync
) {
    /**
     * Resolved through RoomProvider on every access rather than held in a field.
     */
    private val dao get() = RoomProvider.get(context).rutinaDao()
    private val storage = context.getSharedPreferences("next_routine_reminders", Context.MODE_PRIVATE)
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val power get() = context.getSystemService(PowerManager::class.java)
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the long-running collector started by
     * start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        ContextCompat.registerReceiver(context, powerReceiver, IntentFilter().apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        scope.launch {
            // The combined values are discarded, because emissions only act as triggers.
            // transformLatest switches to the new user's routine flow on each session change, and
            // an absent or non-USUARIO user maps to an empty list, so logging out still triggers a
            // reconcile that clears the plan.
            combine(
                session.changes.transformLatest { usuario ->
                    emitAll(
                        if (usuario?.rol == Rol.USUARIO) dao.observarPorOwner(usuario.uid)
                        else flowOf(emptyList())
                    )
                },
                preferences.preferences
            ) { _, _ -> }.collect { reconcileSafely() }
        }
    }

    fun requestReconciliation() {
        scope.launch { reconcileSafely() }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = requestReconciliation()
    }

    /**
     * Cancellation is rethrown so scope shutdown still works; any other failure only sets
     * reconciliation_failed, which the next successful reconcile resets.
     */
    internal suspend fun reconcileSafely() {
        try {
            reconcile()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            storage.edit { putBoolean("reconciliation_failed", true) }
        }
    }

    suspend fun reconcile(): Unit = mutex.withLock {
        val previous = storage.getString("plan", null)?.let(::JSONObject)
        val usuario = session.usuarioActual()?.takeIf { it.rol == Rol.USUARIO }
        val settings = preferences.preferences.first()
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        clock.recordCurrentZone()
        // Stays null when there is no USUARIO user, notifications are off or the planner returns
        // nothing, and a null plan removes the stored one below.
        val next = usuario
            ?.takeIf { settings.notificationsEnabled }
            ?.let { propietario ->
                NextRoutinePlanner.next(
                    dao.listarPorOwner(propietario.uid).mapNotNull(::schedule),
                    now,
                    zone
                )
            }
        val nextPlan = next?.let {
            JSONObject()
                .put("owner", usuario!!.uid)
                .put("routine", it.routine.id)
                .put("revision", it.routine.revision)
                .put("occurrence", it.occurrence.toEpochMilli())
                .put("zone", zone.id)
                .put("time", it.routine.time.toString())
        }
        // The plan is unchanged when every identifying field matches the stored one
        val stable = previous?.let { old ->
            nextPlan?.let { fresh ->
                listOf("owner", "routine", "revision", "occurrence", "zone", "time")
                    .all { old.getString(it) == fresh.getString(it) }
            }
        } == true
        // Delivered offsets carry over only while the plan is stable, so a new occurrence starts
        // with nothing marked shown.
        if (stable) nextPlan!!.put("shown", previous!!.optJSONArray("shown") ?: JSONArray())
        nextPlan?.apply {
            // A stable plan keeps the scheduled set it was first stored with instead of
            // recomputing it against the current time.
            put("scheduled", if (stable) previous!!.optJSONArray("scheduled") ?: JSONArray(next!!.reminders(now).keys.toList())
                else JSONArray(next!!.reminders(now).keys.toList()))
            put("powerSave", power.isPowerSaveMode).put("idle", power.isDeviceIdleMode)
            // Once a stable plan is marked restricted, it stays restricted until the plan itself
            // changes.
            put("restricted", power.isPowerSaveMode || power.isDeviceIdleMode
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
                || (stable && previous!!.optBoolean("restricted")))
        }
        // The new plan is committed before any alarm is touched, and check throws if the commit
        // fails.
        check(storage.edit().apply {
            if (nextPlan == null) remove("plan") else putString("plan", nextPlan.toString())
        }.putBoolean("reconciliation_failed", false).commit())
        previous?.let {
            listOf(0, 1, 5, 10).forEach { offset ->
                // Keep alarms of an unchanged plan whose reminder time has already passed
                if (!stable || offset == 0 || it.getLong("occurrence") - offset * 60_000L > now.toEpochMilli())
                    // AlarmManager.cancel matches by Intent equality. A freshly built
                    // PendingIntent with the same action therefore cancels the earlier alarm, and
                    // since request code 0 is shared, the action string is what tells alarms
                    // apart.
                    alarms.cancel(pending(it, offset))
                // Notifications are tagged with the action string and id 0, and they are cleared
                // only when the plan changed.
                if (!stable) context.getSystemService(NotificationManager::class.java).cancel(action(it, offset), 0)
            }
        }
        nextPlan?.let {
            // The extra alarm at offset 0 fires at the occurrence itself and routes receive into
            // reconcile, which moves the plan to the following occurrence.
            next!!.reminders(now).forEach { (offset, at) -> setAlarm(at, pending(it, offset)) }
            setAlarm(next.occurrence, pending(it, 0))
        }
    }

    /**
     * Inactive rows, rows pending deletion and rows without a start time map to null, and so does
     * any parse failure in diasJson or horaInicio, which runCatching absorbs.
     */
    private fun schedule(row: RutinaEntity) = runCatching {
        if (row.estado != "ACTIVA" || row.pendienteEliminacion || row.horaInicio == null) return@runCatching null
        val days = JSONArray(row.diasJson)
        RoutineSchedule(row.id, row.version, (0 until days.length()).map(days::getInt).toSet(), LocalTime.parse(row.horaInicio))
    }.getOrNull()

    /**
     * Exact alarms are used before Android S or when permitted. Otherwise, or after a
     * SecurityException, it falls back to an inexact alarm that may still fire during idle.
     */
    private fun setAlarm(at: Instant, intent: PendingIntent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), intent)
                return
            }
        } catch (e: SecurityException) {
            // Runs after reconcile has already committed the plan, so the stored plan is reread
            // and marked restricted.
            val current = storage.getString("plan", null)?.let(::JSONObject)
            if (current != null)
                check(storage.edit().putString("plan", current.put("restricted", true).toString()).commit())
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), intent)
    }

    /**
     * Owner u1, routine r9, occurrence 1700000000000 and offset 5 give
     * com.lorrovo.next.u1.r9.1700000000000.5. This string serves as the alarm action, the
     * notification tag and the event identity.
     */
    private fun action(plan: JSONObject, offset: Int) =
        "com.lorrovo.next.${plan.getString("owner")}.${plan.getString("routine")}.${plan.getLong("occurrence")}.$offset"

    private fun pending(plan: JSONObject, offset: Int) = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, NextRoutineReminderReceiver::class.java)
            .setAction(action(plan, offset)).putExtra("offset", offset),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Offset 0, or a missing or unknown offset, is handled by a full reconcile, and any exception
     * from it reaches the caller.
     */
    suspend fun receive(intent: Intent) {
        val offset = intent.getIntExtra("offset", 0)
        if (offset == 0 || offset !in listOf(1, 5, 10)) return reconcile()
        mutex.withLock { deliver(intent, offset) }
    }

    private suspend fun deliver(intent: Intent, offset: Int) {
        val planJson = storage.getString("plan", null) ?: return
        val plan = JSONObject(planJson)
        // An alarm left over from an older plan no longer matches the stored plan's action and is
        // dropped.
        if (intent.action != action(plan, offset)) return
        if (session.usuarioActual()?.uid != plan.getString("owner")) return
        if (session.usuarioActual()?.rol != Rol.USUARIO) return
        val now = Instant.now()
        val occurrence = Instant.ofEpochMilli(plan.getLong("occurrence"))
        val delivered = plan.optJSONArray("shown") ?: JSONArray()
        // A plan without a scheduled array is treated as having all three reminders.
        val planned = plan.optJSONArray("scheduled") ?: JSONArray(listOf(10, 5, 1))
        // The policy picks which offset to show, given what was planned and shown and how
        // restricted alarms are. A null result means nothing should be shown now.
        val actual = ReminderDeliveryPolicy.deliveryOffset(
            offset, (0 until planned.length()).map(planned::getInt).toSet(),
            (0 until delivered.length()).map(delivered::getInt).toSet(),
            occurrence, now,
            plan.optBoolean("restricted") || power.isPowerSaveMode || power.isDeviceIdleMode
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
        ) ?: return
        val entity = dao.buscar(plan.getString("routine")) ?: return
        val current = schedule(entity) ?: return
        // The routine must still match the owner, revision, start time and zone the plan was built
        // with, and the occurrence must still fall on one of its days compared as dayOfWeek.value.
        if (entity.ownerUid != plan.getString("owner") || entity.version != plan.getLong("revision")
            || entity.horaInicio != plan.getString("time") || ZoneId.systemDefault().id != plan.getString("zone")
            || occurrence.atZone(ZoneId.systemDefault()).dayOfWeek.value !in current.days) return
        val settings = preferences.preferences.first()
        if (!settings.notificationsEnabled) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // Every planned offset at or above the shown one counts as done. With planned 10, 5, 1 and
        // actual 5, offsets 10 and 5 are recorded, so a late 10-minute alarm is not shown
        // afterwards.
        val completed = ((0 until delivered.length()).map(delivered::getInt)
            + (0 until planned.length()).map(planned::getInt).filter { it >= actual }).distinct()
        // The shown set is persisted before posting, so a repeated broadcast finds the offset
        // already handled.
        check(storage.edit().putString("plan", plan.put("shown", JSONArray(completed)).toString()).commit())
        val minutes = ReminderDeliveryPolicy.remainingMinutes(occurrence, now)
        // The channel id encodes the sound and vibration flags, because an existing channel's
        // sound and vibration cannot be changed by the app, and each combination therefore gets
        // its own channel.
        val channel = "helpi_local_${settings.soundEnabled}_${settings.vibrationEnabled}"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channel, "Recordatorios de rutinas", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { if (!settings.soundEnabled) setSound(null, null); enableVibration(settings.vibrationEnabled) }
        )
        val data = Bundle().apply {
            putString("schemaVersion", "1")
            // nameUUIDFromBytes gives the same UUID for the same owner, routine, occurrence and
            // offset.
            putString("eventId", UUID.nameUUIDFromBytes(action(plan, actual).toByteArray()).toString())
            putString("eventType", "routine.reminder")
            putString("recipientUid", entity.ownerUid)
            putString("ownerUid", entity.ownerUid)
            putString("resourceId", entity.id)
            putString("resourceRevision", entity.version.toString())
            putString("expiresAt", occurrence.toString())
            putString("destination", "routines")
            putString("title", "Tu rutina esta por comenzar")
            putString("body", "La rutina comienza en $minutes ${if (minutes == 1L) "minuto" else "minutos"}.")
        }
        val content = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).setAction(action(plan, actual)).putExtra("notification_data", data),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The user is checked again because session state may have changed during the suspending
        // calls above.
        if (session.usuarioActual()?.uid == entity.ownerUid) {
            // Any earlier reminder for the same occurrence is removed, so at most one of the 10, 5
            // and 1 notifications stays visible.
            listOf(10, 5, 1).filter { it != actual }.forEach {
                context.getSystemService(NotificationManager::class.java).cancel(action(plan, it), 0)
            }
            // The timeout removes the notification once the occurrence time arrives.
            manager.notify(action(plan, actual), 0, NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(data.getString("title"))
                .setContentText(data.getString("body"))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(content)
                .setAutoCancel(true).setTimeoutAfter(occurrence.toEpochMilli() - now.toEpochMilli()).build())
        }
    }

}

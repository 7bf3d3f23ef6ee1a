/*
 * Keeps the backend told of the signed-in user's notification time zone, only for users with role
 * USUARIO. recordCurrentZone writes the device zone to a local cache under one mutex and enqueues
 * a registration worker when record returns true. synchronize then posts any pending operation id
 * and zone, and acknowledges it afterward.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.Context
import com.lorrovo.rutinas.BuildConfig
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.domain.port.Rol
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@Singleton
class NotificationClockSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: AccountSessionProvider,
    private val api: NotificationApiClient
) {
    private val cache = NotificationClockCache(
        context.getSharedPreferences("notification_clock", Context.MODE_PRIVATE)
    )
    private val mutex = Mutex()
    private val sendMutex = Mutex()

    suspend fun recordCurrentZone() = mutex.withLock {
        val user = session.usuarioActual() ?: return@withLock
        if (user.rol != Rol.USUARIO) return@withLock
        val timeZone = notificationTimeZone(ZoneId.systemDefault())
        if (cache.record(user.uid, timeZone)) {
            NotificationRegistrationWorker.enqueue(context)
        }
    }

    suspend fun synchronize() {
        // Nothing is synced when no backend URL is configured.
        if (BuildConfig.NOTIFICATION_API_URL.isBlank()) return
        recordCurrentZone()
        // sendMutex serializes sends, so two concurrent calls cannot both post the same pending
        // operation.
        sendMutex.withLock {
        val user = session.usuarioActual() ?: return
        if (user.rol != Rol.USUARIO) return
        // Reads pending under mutex, so it cannot interleave with a concurrent record of a new
        // zone.
        val pending = mutex.withLock { cache.pending(user.uid) } ?: return
        val (operationId, timeZone) = pending
        val body = JSONObject().apply {
            put("operationId", operationId)
            put("timeZone", timeZone)
        }
        api.call("/v1/notifications/time-zone", body, user.uid)
        mutex.withLock {
            // The session may change during the network call, so the acknowledgement is skipped
            // unless the same user is still signed in.
            if (session.usuarioActual()?.uid == user.uid) {
                cache.acknowledge(user.uid, operationId, timeZone)
            }
        }
        }
    }
}

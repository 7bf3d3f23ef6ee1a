/*
 * Pushes start and completion events for the signed-in user's routine executions to a notification
 * backend. Each outcome is recorded in a private SharedPreferences store, so an event already
 * confirmed or rejected is not sent again. synchronize runs under a mutex: it reads executions
 * from the Room DAO, asks actions which events apply, builds each request from payload and writes
 * a "confirmed" or "rejected-<status>" receipt. The companion's localState reads those receipts
 * back through state, with no network call. The persisted activation time keeps finished
 * executions last updated before it out of the sync.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.rutinas.BuildConfig
import com.lorrovo.frontend.features.rutinas.data.local.EjecucionEntity
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.backend.NotificationApiException
import com.lorrovo.rutinas.domain.port.Rol
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@Singleton
class ExecutionNotificationSync @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val session: AccountSessionProvider,
    private val api: NotificationApiClient
) {
    /**
     * Serializes synchronize calls so two runs cannot send the same action before either has
     * written its receipt.
     */
    private val mutex = Mutex()
    private val receipts = context.getSharedPreferences(
        "notification_execution_receipts",
        Context.MODE_PRIVATE
    )

    /**
     * Forces the lazy activatedAt, so the activation time is persisted now rather than at the
     * first sync.
     */
    fun activate() {
        check(activatedAt > 0L)
    }

    // Stored once; later reads reuse the first activation time.
    private val activatedAt by lazy {
        receipts.getLong("activated_at", 0L).let { value ->
            if (value > 0L) {
                value
            } else {
                val now = System.currentTimeMillis()
                // commit is synchronous and returns false on failure; check turns that into an
                // exception, so an unsaved timestamp is never used.
                check(receipts.edit().putLong("activated_at", now).commit())
                now
            }
        }
    }

    suspend fun synchronize() {
        mutex.withLock {
            // A blank backend URL means nothing is sent at all.
            if (BuildConfig.NOTIFICATION_API_URL.isBlank()) return
            // Only Rol.USUARIO sessions are synced; no session or any other role returns with no
            // work done.
            val user = session.usuarioActual()
                ?.takeIf { it.rol == Rol.USUARIO }
                ?: return
            run {
                val dao = RoomProvider.get(context).ejecucionDao()
                dao.paraSincronizar(user.uid).forEach { execution ->
                    actions(execution, user.uid, activatedAt).forEach { action ->
                        if (session.usuarioActual()?.uid != user.uid ||
                            FirebaseAuth.getInstance().currentUser?.uid != user.uid
                        ) {
                            // All enclosing lambdas are inline, so this returns from synchronize
                            // itself, stopping the sync if either session changed user mid-loop.
                            return
                        }
                        // Example: uid "u1", execution 7, action "start" gives "u1:7:start".
                        val key = "${user.uid}:${execution.ejecucionId}:$action"
                        // Any receipt, confirmed or rejected, skips only this action.
                        if (receipts.contains(key)) return@forEach
                        // A completion is sent only after a confirmed start, so a start stored as
                        // "rejected-409" keeps its completion from ever being sent.
                        if (action == "complete" &&
                            receipts.getString(
                                "${user.uid}:${execution.ejecucionId}:start",
                                null
                            ) != "confirmed"
                        ) {
                            return@forEach
                        }

                        // payload's require checks throw IllegalArgumentException, which is not
                        // caught here and ends the whole sync.
                        val requestPayload = JSONObject(payload(execution, action))
                        if (action == "start") {
                            // Parsing fails if snapshotJson is not a JSON object; a missing
                            // horaInicio is sent as an explicit null.
                            val snapshot = JSONObject(execution.snapshotJson).apply {
                                if (!has("horaInicio")) {
                                    put("horaInicio", JSONObject.NULL)
                                }
                            }
                            requestPayload.put("snapshot", snapshot)
                            val zoneKey =
                                "${user.uid}:${execution.ejecucionId}:zone"
                            // The zone is stored on first use per execution, so a retried start
                            // sends the same zone even if the device zone changed.
                            requestPayload.put(
                                "timeZone",
                                receipts.getString(zoneKey, null)
                                    ?: notificationTimeZone(ZoneId.systemDefault())
                                    .also {
                                        check(
                                            receipts.edit().putString(zoneKey, it).commit()
                                        )
                                    }
                            )
                        }
                        try {
                            api.call("/v1/executions/$action", requestPayload, user.uid)
                            // The receipt is written only after the call returns.
                            check(receipts.edit().putString(key, "confirmed").commit())
                        } catch (cancelled: CancellationException) {
                            // Rethrown unchanged, so no receipt is written and the action is tried
                            // again next time.
                            throw cancelled
                        } catch (exception: NotificationApiException) {
                            // These statuses are stored as a rejection; any other error propagates.
                            if (exception.status in setOf(400, 403, 404, 409, 413)) {
                                // The rejection receipt stops retries, and its status is kept for
                                // state, for example "rejected-413".
                                check(
                                    receipts.edit()
                                        .putString(key, "rejected-${exception.status}")
                                        .commit()
                                )
                            } else {
                                // No receipt is written, so the action is retried on a later sync;
                                // the remaining executions are skipped.
                                throw exception
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Evidencia local verificable; no sustituye la confirmación de la API. */
        fun localState(
            context: Context,
            execution: EjecucionEntity
        ): ExecutionSyncState {
            if (BuildConfig.NOTIFICATION_API_URL.isBlank()) return ExecutionSyncState.LOCAL_ONLY
            val receipts = context.getSharedPreferences(
                "notification_execution_receipts",
                Context.MODE_PRIVATE
            )
            val owner = execution.ownerUid
            val key = "$owner:${execution.ejecucionId}"
            // If activation was never stored, every updatedAt is below Long.MAX_VALUE, so
            // executions with no receipts read LOCAL_ONLY.
            val activatedAt = receipts.getLong("activated_at", Long.MAX_VALUE)
            return state(
                execution,
                activatedAt,
                receipts.getString("$key:start", null),
                receipts.getString("$key:complete", null)
            )
        }

        internal fun state(
            execution: EjecucionEntity,
            activatedAt: Long,
            start: String?,
            complete: String?
        ): ExecutionSyncState = when {
            // Order matters: a confirmed completion wins over a rejected start, and a confirmed
            // start alone still falls through to PENDING.
            complete == "confirmed" -> ExecutionSyncState.CONFIRMED
            start?.startsWith("rejected-") == true ||
                complete?.startsWith("rejected-") == true -> ExecutionSyncState.REJECTED
            execution.esInvitado || execution.updatedAt < activatedAt ->
                ExecutionSyncState.LOCAL_ONLY
            else -> ExecutionSyncState.PENDING
        }

        internal fun payload(execution: EjecucionEntity, action: String): Map<String, Any?> {
            // Any other action string throws IllegalArgumentException.
            require(action == "start" || action == "complete")
            require(!execution.esInvitado && !execution.ownerUid.isNullOrBlank())
            return buildMap<String, Any?> {
                // The id depends only on execution and action, for example
                // "execution-v2-7-complete", so a resent request carries the same id.
                put("operationId", "execution-v2-${execution.ejecucionId}-$action")
                put("ownerUid", requireNotNull(execution.ownerUid))
                put("routineId", execution.rutinaId)
                put("executionId", execution.ejecucionId)
                put("startedAt", execution.startedAt)
                if (action == "complete") {
                    // updatedAt serves as the completion time, so it must not precede startedAt.
                    require(
                        execution.estado == "FINALIZADA" &&
                            execution.updatedAt >= execution.startedAt
                    )
                    put("completedAt", execution.updatedAt)
                }
            }
        }

        internal fun actions(
            execution: EjecucionEntity,
            uid: String,
            activatedAt: Long
        ): List<String> {
            if (execution.esInvitado || execution.ownerUid != uid) return emptyList()
            // A finished execution updated before activation yields nothing, but one still running
            // then still yields "start".
            if (execution.estado == "FINALIZADA" && execution.updatedAt < activatedAt) {
                return emptyList()
            }
            // "start" comes before "complete", so the completion's check can see a start confirmed
            // earlier in the same pass.
            return when (execution.estado) {
                "EN_CURSO", "PAUSADA" -> listOf("start")
                "FINALIZADA" -> listOf("start", "complete")
                else -> emptyList()
            }
        }
    }
}

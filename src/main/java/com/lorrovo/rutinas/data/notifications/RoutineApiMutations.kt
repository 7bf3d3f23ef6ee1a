/*
 * Sends a routine create, update or delete to the backend mutate endpoint, one call at a time
 * under a mutex. On a first attempt it reads the current version from the Firestore server, builds
 * an input with a random operation id and expected version, and saves it in shared preferences
 * with a canonical signature of the change. A retry with the same signature resends that stored
 * input unchanged, while a different change is rejected until the pending one is settled.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.backend.NotificationApiException
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Guarda la rutina completa con revisión de versión y reintentos con la misma
 * operación.
 */
@Singleton
class RoutineApiMutations @Inject constructor(
    @ApplicationContext context: Context,
    private val api: NotificationApiClient,
) {
    /**
     * Survives process restarts; each value is JSON with "signature" and "input", keyed by actor,
     * owner and routine ids.
     */
    private val pending = context.getSharedPreferences("notification_routine_operations", Context.MODE_PRIVATE)
    private val mutex = Mutex()

    suspend fun mutate(ownerUid: String, routineId: String, fields: Map<String, Any?>?): MutationResult = mutex.withLock {
        val user = FirebaseAuth.getInstance().currentUser ?: return MutationResult.Rejected(401, "Inicia sesion.")
        val actorUid = user.uid
        val storeKey = "$actorUid:$ownerUid:$routineId"
        // Server-managed fields are dropped so the signature covers only user content; two saves
        // differing only in version or timestamps yield the same signature.
        val routine = fields?.filterKeys { it !in setOf("id", "ownerUid", "version", "fechaCreacion", "fechaActualizacion", "changeId", "pendienteEliminacion") }?.let(::JSONObject)
        // A null map or pendienteEliminacion set to true both mean delete.
        val deleteIntent = fields == null || fields["pendienteEliminacion"] == true
        val signature = if (deleteIntent) "delete" else requireNotNull(routine).canonical()
        val existing = pending.getString(storeKey, null)?.let(::JSONObject)
        if (existing != null && existing.getString("signature") != signature)
            return MutationResult.Rejected(409, "Hay una operacion pendiente. Confirma primero su resultado reintentando el mismo cambio.")
        return try {
            // Reusing the stored input skips the Firestore read, so a retry keeps the first
            // operationId and expectedVersion.
            val input = existing?.getJSONObject("input") ?: run {
                val document = FirebaseFirestore.getInstance().collection("usuarios").document(ownerUid).collection("rutinas").document(routineId)
                    .get(Source.SERVER).await()
                // A document without a version field counts as 1 if it exists and 0 if not, so a
                // new routine expects 0.
                val expected = document.getLong("version") ?: if (document.exists()) 1L else 0L
                // Only updates compare the caller's version with the server's; deletes skip this
                // check.
                if (!deleteIntent && document.exists() && (fields?.get("version") as? Number)?.toLong() != expected)
                    return MutationResult.Rejected(409, "La rutina cambio. Actualiza el listado antes de guardar.")
                // Deleting a routine that is already gone succeeds without storing anything or
                // calling the API.
                if (deleteIntent && !document.exists()) return MutationResult.Confirmed(200)
                JSONObject()
                    .put("operationId", UUID.randomUUID().toString())
                    .put("ownerUid", ownerUid)
                    .put("routineId", routineId)
                    .put("expectedVersion", expected)
                    .put("action", if (deleteIntent) "delete" else if (document.exists()) "update" else "create")
                    .apply {
                        if (!deleteIntent) {
                            put("routine", requireNotNull(routine))
                            put("timeZone", notificationTimeZone(ZoneId.systemDefault()))
                        }
                    }.also {
                        // commit writes synchronously; if it fails, check throws before the
                        // network call and the generic catch returns Uncertain.
                        check(pending.edit().putString(storeKey, JSONObject().put("signature", signature).put("input", it).toString()).commit())
                    }
            }
            val result = api.call("/v1/routines/mutate", input, actorUid)
            check(pending.edit().remove(storeKey).commit())
            if (result.optBoolean("pendingDeletion")) MutationResult.PendingDeletion else MutationResult.Confirmed(200)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: NotificationApiException) {
            // These statuses are final, so the entry is dropped to allow a new change; any other
            // status, such as 500, returns Uncertain and keeps it.
            if (exception.status in setOf(400, 401, 403, 404, 409, 413)) {
                pending.edit().remove(storeKey).commit()
                MutationResult.Rejected(exception.status, "No se pudo guardar el cambio. Revisa la sesion, permisos y version de la rutina.")
            } else MutationResult.Uncertain
        } catch (_: Exception) { MutationResult.Uncertain }
    }

    /**
     * Object keys are sorted, so {"b":1,"a":2} and {"a":2,"b":1} both give {"a":2,"b":1}; array
     * order is kept.
     */
    private fun Any?.canonical(): String = when (this) {
        is JSONObject -> keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") {
            JSONObject.quote(it) + ":" + get(it).canonical()
        }
        is JSONArray -> (0 until length()).joinToString(prefix = "[", postfix = "]") { get(it).canonical() }
        is String -> JSONObject.quote(this)
        // Kotlin null and JSON null both map to the same text.
        null, JSONObject.NULL -> "null"
        else -> toString()
    }
}

/*
 * Pushes queued routine and summary changes to Firestore under usuarios/{owner}, then pulls the
 * owner's routines back into the local Room database. Work proceeds only while the app session uid
 * equals the FirebaseAuth user. That is rechecked before every pending change and before the pull,
 * and a mismatch ends with success rather than writing under another account. A queued change is
 * removed locally only after its Firestore write or delete completes. A failure therefore leaves
 * it and later changes queued for the retry.
 */
package com.lorrovo.rutinas.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.local.ActividadEntity
import com.lorrovo.rutinas.data.local.PasoEntity
import com.lorrovo.rutinas.data.local.RutinaEntity
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.domain.port.Rol
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class SyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val dependencies = EntryPointAccessors.fromApplication(
            applicationContext,
            SyncWorkerDependencies::class.java,
        )
        // With no signed-in user there is nothing to sync, so the run ends as success rather than
        // retrying.
        val workSessionUid = dependencies.session().usuarioActual()?.uid
            ?: return Result.success()
        if (FirebaseAuth.getInstance().currentUser?.uid != workSessionUid) return Result.success()
        val database = dependencies.database()
        val firestore = FirebaseFirestore.getInstance()

        return try {
            // Only RUTINA and RESUMEN changes are handled here; other entities stay in the queue
            // untouched.
            val syncablePendings = database.cambioPendienteDao().obtenerPendientes()
                .filter { it.entidad == EntidadSync.RUTINA || it.entidad == EntidadSync.RESUMEN }

            for (pending in syncablePendings) {
                // Stop if the signed-in user changed while syncing.
                val sessionUid = dependencies.session().usuarioActual()?.uid
                if (sessionUid != workSessionUid) return Result.success()

                val producedPayload = JSONObject(pending.payloadJson)
                // optString falls back to the session uid only when the payload has no ownerUid
                // key.
                val ownerUid = if (pending.entidad == EntidadSync.RUTINA) {
                    producedPayload.optString("ownerUid", workSessionUid)
                } else {
                    workSessionUid
                }
                // Routine documents are keyed by the id inside the payload, summaries by the
                // change's entidadId. optString("id") yields an empty string when the key is
                // missing, which the blank check below rejects.
                val documentId = when (pending.entidad) {
                    EntidadSync.RUTINA -> producedPayload.optString("id")
                    else -> pending.entidadId
                }
                // Both checks throw, landing in the catch below and retrying the run; changes
                // already pushed in this run stay removed.
                checkNotNull(documentId) { "Cambio de rutina sin identificador." }
                require(documentId.isNotBlank()) { "Cambio de rutina sin identificador." }
                val reference = firestore.collection("usuarios")
                    .document(ownerUid).collection(collectionFor(pending.entidad)).document(documentId)

                when (pending.operacion) {
                    // set replaces the whole document. changeId and ownerUid are written over the
                    // payload's values, so the stored document records which queued change
                    // produced it.
                    OperacionSync.UPSERT -> reference.set(
                        producedPayload.asMap().toMutableMap().apply {
                            this["changeId"] = pending.id
                            this["ownerUid"] = ownerUid
                        },
                    ).await()
                    OperacionSync.DELETE -> reference.delete().await()
                }
                // Removed only after the await, so a crash in between reruns the same set or
                // delete on the next attempt, which repeats the same end state.
                database.cambioPendienteDao().eliminar(pending)
            }

            // Both identities are checked again, since the push loop may have taken long enough
            // for a sign-out or account switch.
            if (dependencies.session().usuarioActual()?.uid != workSessionUid ||
                FirebaseAuth.getInstance().currentUser?.uid != workSessionUid
            ) {
                return Result.success()
            }

            val currentSession = dependencies.session().usuarioActual()
            // A tutor pulls the routines of the user in their charge (usuarioACargoUid); if that
            // uid is null the pull is skipped.
            val ownerUid = when {
                currentSession == null -> return Result.success()
                currentSession.rol == Rol.TUTOR -> currentSession.usuarioACargoUid
                else -> currentSession.uid
            } ?: return Result.success()
            val snapshot = firestore.collection("usuarios").document(ownerUid)
                .collection("rutinas")
                .get().await()
            snapshot.documents.forEach { document ->
                val intentId = "$ownerUid:${document.id}"
                // A routine with a queued local intent is not overwritten, so unsynced local edits
                // are not lost to the remote copy.
                if (database.cambioPendienteDao().hasRoutineIntent(intentId)) return@forEach
                // decode can throw on a missing id or unknown enum name. That aborts the remaining
                // documents and retries the run, while routines already saved stay saved.
                val routine = RoutineFirestoreCodec.decode(document.data ?: emptyMap())
                val activityEntities = routine.actividades.map {
                    ActividadEntity(it.id, routine.id, it.nombre, it.orden, it.duracionEstimadaMinutos)
                }
                val stepEntities = routine.actividades.flatMap { activity ->
                    activity.pasos.map {
                        PasoEntity(it.id, activity.id, it.nombre, it.orden, it.duracionMinutos, it.pictogramaRef, it.recursoAudio)
                    }
                }
                val rutinaEntity = RutinaEntity(
                    id = routine.id,
                    tipo = routine.tipo,
                    nombre = routine.nombre,
                    descripcion = routine.descripcion,
                    dias = routine.dias,
                    horaInicio = routine.horaInicio,
                    estado = routine.estado,
                    salteoHabilitado = routine.salteoHabilitado,
                    pendienteEliminacion = routine.pendienteEliminacion,
                    version = routine.version,
                    fechaCreacion = routine.fechaCreacion,
                    fechaActualizacion = routine.fechaActualizacion,
                    usuarioId = ownerUid,
                )
                // Steps, then activities, are cleared before the full save, so activities or steps
                // removed remotely also vanish locally instead of lingering beside the new rows.
                database.rutinaDao().let { dao ->
                    dao.eliminarPasosDeRutina(routine.id)
                    dao.eliminarActividadesDeRutina(routine.id)
                    dao.guardarRutinaCompleta(rutinaEntity, activityEntities, stepEntities)
                }
            }
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any other failure retries using the exponential backoff configured in enqueue.
            Result.retry()
        }
    }

    /**
     * Throws for any other entity; doWork's filter keeps those out, and a throw would end in a
     * retry.
     */
    private fun collectionFor(entity: EntidadSync): String = when (entity) {
        EntidadSync.RUTINA -> "rutinas"
        EntidadSync.RESUMEN -> "resumenes"
        else -> error("Entidad no soportada por SyncWorker: $entity")
    }

    companion object {
        fun enqueue(context: Context) {
            // Runs only with network connectivity; retries start at 10 seconds and grow
            // exponentially.
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE runs this request after an unfinished "routine-sync" run, or
            // starts a fresh chain if the previous one failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "routine-sync",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}

// Nested objects become maps; array items are converted only one level deep.
private fun JSONObject.asMap(): Map<String, Any?> = keys().asSequence().toList().associateWith { key ->
    val value = get(key)
    when (value) {
        // JSONObject.NULL becomes a real null, so the map holds null and not the org.json sentinel
        // object.
        JSONObject.NULL -> null
        is JSONObject -> value.asMap()
        is JSONArray -> (0 until value.length()).map { index ->
            val item = value.get(index)
            if (item is JSONObject) item.asMap() else item
        }
        else -> value
    }
}

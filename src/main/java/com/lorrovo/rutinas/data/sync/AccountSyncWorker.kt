/*
 * Pushes and pulls encrypted tutor credentials for the signed-in session through Firestore, then
 * clears local pending account and trusted-contact changes, as a WorkManager background job.
 * doWork gets its dependencies from the Hilt entry point and checks that the local session matches
 * the Firebase user. It runs the upload step before the download step, so pending local
 * credentials are sent before remote envelopes are imported. Each step re-reads the session before
 * each item and stops once the user has changed. Any failure other than cancellation ends in
 * Result.retry, and the companion object queues one-shot and periodic runs under fixed unique
 * names.
 */
package com.lorrovo.rutinas.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Sincronizador mínimo de cuenta.
 *
 * Procesa los cambios pendientes de cuenta o vínculo y las credenciales de
 * tutor, que viajan cifradas para su destinatario.
 */
class AccountSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val dependencies = EntryPointAccessors.fromApplication(
            applicationContext,
            AccountWorkerDependencies::class.java,
        )
        // With no session there is nothing to sync, so the job reports success rather than
        // retrying.
        val sesion = dependencies.session().usuarioActual()
            ?: return Result.success()
        val auth = FirebaseAuth.getInstance()
        // If the Firebase user is missing or differs from the local session, the job also ends
        // with success, so nothing is written under another account.
        if (auth.currentUser?.uid != sesion.uid) return Result.success()

        val db = dependencies.database()
        return try {
            // Account changes are keyed by this id: for uid "abc", only entries with entidadId
            // "user:abc" are handled.
            val cuentaId = "user:${sesion.uid}"
            val firestore = FirebaseFirestore.getInstance()
            syncCredentialChanges(dependencies, sesion, db, firestore)
            pullCredentialChanges(dependencies, sesion, db, firestore)
            db.cambioPendienteDao()
                .obtenerPendientes()
                .filter {
                    it.entidadId == cuentaId &&
                        it.entidad in setOf(EntidadSync.CUENTA, EntidadSync.CONTACTO_CONFIANZA)
                }
                .forEach { cambio ->
                    val actual = dependencies.session().usuarioActual()?.uid
                    // Returning from inside forEach ends doWork with success and leaves the
                    // remaining entries queued for the next run.
                    if (actual != sesion.uid) return Result.success()
                    // Ambos tipos de cambio se descartan sin reenviarse.
                    if (cambio.entidad == EntidadSync.CONTACTO_CONFIANZA) {
                        db.cambioPendienteDao().eliminar(cambio)
                    } else {
                        db.cambioPendienteDao().eliminar(cambio)
                    }
                }
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so that WorkManager cancelling the coroutine is not turned into a retry.
            throw error
        } catch (_: Exception) {
            // Catches a failed require, a missing recipient key or a Firestore error. Changes
            // deleted before the failure stay deleted, and the failing one stays queued.
            Result.retry()
        }
    }

    /** Cifra para el destinatario vinculado y sube las credenciales pendientes. */
    private suspend fun syncCredentialChanges(
        dependencies: AccountWorkerDependencies,
        session: UsuarioSesion,
        db: RutinaDatabase,
        firestore: FirebaseFirestore,
    ) {
        val changes = db.cambioPendienteDao()
            .obtenerPendientesDe(EntidadSync.CREDENCIAL_TUTOR)
            .filter { it.entidadId.isNotBlank() }

        for (change in changes) {
            val current = dependencies.session().usuarioActual()?.uid
            if (current != session.uid) return

            val payload = JSONObject(change.payloadJson)
            // The payload must name the same account as the change. A mismatch throws, and the
            // whole run retries.
            require(payload.getString("accountId") == change.entidadId)
            val recipientUid = payload.getString("recipientUid")
            // A user may only send to the linked tutor, and a tutor only to the user in their
            // care. For any other recipient the change is skipped but stays pending.
            val validRecipient = when (session.rol) {
                Rol.USUARIO -> session.tutorVinculadoUid
                Rol.TUTOR -> session.usuarioACargoUid
            }
            if (recipientUid != validRecipient) continue

            // With no local credential, the change is skipped and stays queued.
            val local = db.tutorPasswordDao().get(change.entidadId) ?: continue
            val recipientKey = dependencies.credentialKeys().recipientKey(recipientUid)
                ?: throw IllegalStateException(
                    "La clave del dispositivo receptor todavía no está disponible.",
                )
            val envelope = TutorCredentialEnvelopeCodec.encrypt(
                credential = local,
                recipientUid = recipientUid,
                recipientKeyId = recipientKey.keyId,
                recipientPublicKey = recipientKey.publicKey,
            )
            // The document id is the change id, so uploading the same change again after a retry
            // overwrites the document instead of duplicating it.
            firestore.collection("usuarios")
                .document(change.entidadId)
                .collection(CREDENTIAL_COLLECTION)
                .document(change.id)
                .set(envelope.toFirestoreFields())
                .await()
            // Deleted only after Firestore acknowledges the write.
            db.cambioPendienteDao().eliminar(change)
        }
    }

    /** Importa sólo sobres cifrados para esta sesión y la cuenta a la que pertenece. */
    private suspend fun pullCredentialChanges(
        dependencies: AccountWorkerDependencies,
        session: UsuarioSesion,
        db: RutinaDatabase,
        firestore: FirebaseFirestore,
    ) {
        // A tutor reads the credentials stored under the account of the user in their care.
        // Without such a user, nothing is pulled.
        val accountId = when (session.rol) {
            Rol.USUARIO -> session.uid
            Rol.TUTOR -> session.usuarioACargoUid
        } ?: return
        val snapshots = firestore.collection("usuarios")
            .document(accountId)
            .collection(CREDENTIAL_COLLECTION)
            .get()
            .await()
        val privateKey = dependencies.credentialKeyStore().privateKey(session.uid)
        snapshots.documents.forEach { document ->
            val fields: Map<String, Any> = requireNotNull(document.data)
            val envelope = TutorCredentialEnvelope.fromFirestore(fields)
            // Envelopes for another account or another recipient are ignored, and the rest are
            // decrypted with this session's private key.
            if (envelope.accountId != accountId || envelope.recipientUid != session.uid) return@forEach
            val credential = TutorCredentialEnvelopeCodec.decrypt(envelope, privateKey)
            db.tutorPasswordDao().saveIfWins(credential)
        }
    }

    companion object {
        /**
         * Subcollection under usuarios/{accountId}, used by both the upload and the download.
         */
        private const val CREDENTIAL_COLLECTION = "tutor_credentials"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<AccountSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // APPEND_OR_REPLACE chains a new run after a pending one, and starts a fresh chain if
            // the previous one failed or was cancelled.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "account-sync",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
        }

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<AccountSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP leaves an existing periodic schedule in place, so calling schedule repeatedly
            // does not reset its 15-minute timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "account-sync-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}

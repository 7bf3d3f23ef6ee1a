/*
 * Records a pending sync intent for the tutor credential in the local outbox table, then schedules
 * the account sync worker. This happens only for a registered session whose current user has a
 * linked counterpart. The queued payload holds only the account id, update time, update source and
 * recipient uid, not the credential's other fields.
 */
package com.lorrovo.rutinas.data.sync

import android.content.Context
import com.lorrovo.rutinas.data.local.CambioPendienteEntity
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.security.data.TutorPasswordEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class TutorCredentialChangeOutbox @Inject constructor(
    private val database: RutinaDatabase,
    private val session: SessionProvider,
    @ApplicationContext private val context: Context,
) : TutorCredentialChangeEnqueuer {

    override suspend fun enqueue(credential: TutorPasswordEntity) {
        // Sessions that are not registered return silently, so nothing is queued.
        if (session.modo() != ModoSesion.REGISTRADO) return
        val current = session.usuarioActual() ?: return
        // The recipient is the other side of the link: a user sends to the linked tutor, and a
        // tutor sends to the user in their charge. A null link ends the call with no intent.
        val recipientUid = when (current.rol) {
            Rol.USUARIO -> current.tutorVinculadoUid
            Rol.TUTOR -> current.usuarioACargoUid
        } ?: return
        val payload = JSONObject().apply {
            put("accountId", credential.accountId)
            put("updatedAt", credential.updatedAt)
            put("updatedBySource", credential.updatedBySource)
            put("recipientUid", recipientUid)
        }.toString()
        // Each call builds a row with a fresh random id, tied to the account through entidadId.
        database.cambioPendienteDao().reemplazarIntencionCredencial(
            CambioPendienteEntity(
                id = UUID.randomUUID().toString(),
                entidad = EntidadSync.CREDENCIAL_TUTOR,
                entidadId = credential.accountId,
                operacion = OperacionSync.UPSERT,
                payloadJson = payload,
                creadoEn = Instant.now(),
            ),
        )
        // The worker is scheduled only after the row is stored, so its run can find the intent.
        AccountSyncWorker.enqueue(context)
    }
}

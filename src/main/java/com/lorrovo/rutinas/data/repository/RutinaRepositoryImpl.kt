/*
 * Stores routines with their activities and steps in local tables, maps them to and from domain
 * objects, and queues each local write as a pending sync change keyed by "owner:routineId" when a
 * registered owner exists. Create and update delete a routine's child rows, save the whole tree,
 * queue an upsert and schedule the sync worker. Observation relays the local flow and, for a
 * matching registered user, adds a Firestore listener that writes remote copies into the same
 * tables, skipping routines that still have a queued local change. Deletion is deferred while an
 * execution is active; otherwise rows are removed and a delete marker is queued.
 */
package com.lorrovo.rutinas.data.repository

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.lorrovo.rutinas.data.local.ActividadEntity
import com.lorrovo.rutinas.data.local.CambioPendienteDao
import com.lorrovo.rutinas.data.local.CambioPendienteEntity
import com.lorrovo.rutinas.data.local.PasoEntity
import com.lorrovo.rutinas.data.local.RutinaDao
import com.lorrovo.rutinas.data.local.RutinaEntity
import com.lorrovo.rutinas.data.sync.RoutineFirestoreCodec
import com.lorrovo.rutinas.data.sync.SyncWorker
import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.repository.RutinaRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

class RutinaRepositoryImpl @Inject constructor(
    private val dao: RutinaDao,
    private val session: SessionProvider,
    private val pending: CambioPendienteDao,
    @ApplicationContext private val context: Context,
) : RutinaRepository {
    /**
     * Picks the owner id stamped on saved rows: a tutor writes under the linked user's id, or
     * their own uid when none is linked, and no session gives "guest". Unlike ownerUid it ignores
     * the session mode.
     */
    private fun uid(): String {
        val s = session.usuarioActual()
        return s?.let { when(it.rol){ Rol.TUTOR-> it.usuarioACargoUid?:it.uid; Rol.USUARIO-> it.uid } } ?: "guest"
    }

    /**
     * Loads activities with one query, then steps with one query per activity, so a routine with n
     * activities costs n+1 DAO calls after its row.
     */
    private suspend fun toDomain(e: RutinaEntity): Rutina {
        val acts = dao.obtenerActividades(e.id).map { a ->
            val pasos = dao.obtenerPasos(a.id).map { p -> Paso(p.id,p.actividadId,p.nombre,p.orden,p.duracionMinutos,p.pictogramaRef,p.recursoAudio) }
            Actividad(a.id,a.rutinaId,a.nombre,a.orden,a.duracionEstimadaMinutos,pasos)
        }
        return Rutina(e.id,e.tipo,e.nombre,e.descripcion,e.dias,e.horaInicio,e.estado,e.salteoHabilitado,e.pendienteEliminacion,e.version,e.fechaCreacion,e.fechaActualizacion,acts)
    }

    /**
     * Activity rows are linked by the routine id and step rows by their activity id; the routine
     * row's owner comes from uid(), so a caller needing another owner must copy it, as the remote
     * listener does.
     */
    private fun entities(r: Rutina): Triple<RutinaEntity, List<ActividadEntity>, List<PasoEntity>> {
        return Triple(
            RutinaEntity(r.id,r.tipo,r.nombre,r.descripcion,r.dias,r.horaInicio,r.estado,r.salteoHabilitado,r.pendienteEliminacion,r.version,r.fechaCreacion,r.fechaActualizacion,uid()),
            r.actividades.map { ActividadEntity(it.id,r.id,it.nombre,it.orden,it.duracionEstimadaMinutos) },
            r.actividades.flatMap { a -> a.pasos.map { PasoEntity(it.id,a.id,it.nombre,it.orden,it.duracionMinutos,it.pictogramaRef,it.recursoAudio) } },
        )
    }

    override fun observarRutinas(usuarioId: String): Flow<List<Rutina>> = channelFlow {
        // Every local change is mapped and emitted; remote updates reach the collector only
        // through this flow, because the listener below writes into local storage.
        val job = launch { dao.observarRutinas(usuarioId).collect { list -> send(list.map{ toDomain(it) }) } }
        val user = session.usuarioActual()
        var registration: ListenerRegistration? = null
        // Remote listening only for the signed-in owner or the tutor linked to that user
        val canonical = user?.let {
            // Requires registered mode, a session uid equal to the Firebase Auth current user, and
            // a requested id that is either that user or the tutor's linked user; a missing
            // session gives false.
            session.modo() == ModoSesion.REGISTRADO &&
                (it.uid == FirebaseAuth.getInstance().currentUser?.uid) &&
                (
                    it.uid == usuarioId ||
                        (it.rol == Rol.TUTOR && it.usuarioACargoUid == usuarioId)
                    )
        } == true
        if (canonical) {
            registration = FirebaseFirestore.getInstance()
                .collection("usuarios")
                .document(usuarioId)
                .collection("rutinas")
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot != null) {
                        // The snapshot callback cannot suspend, so DAO work runs in a coroutine of
                        // the flow's scope and stops when the collector cancels.
                        launch {
                            snapshot.documents.forEach { document ->
                                val intentId = "$usuarioId:${document.id}"
                                // Local pending changes win over the remote copy
                                if (pending.hasRoutineIntent(intentId)) return@forEach
                                // A document that fails to decode or save is skipped, and the rest
                                // of the snapshot is still applied.
                                runCatching {
                                    val routine = RoutineFirestoreCodec.decode(document.data ?: emptyMap())
                                    val (entity, activities, steps) = entities(routine)
                                    // The owner is forced to the requested id, overriding what
                                    // uid() put into the entity.
                                    dao.reemplazarRutinaSincronizada(
                                        entity.copy(usuarioId = usuarioId),
                                        activities,
                                        steps,
                                    )
                                }
                            }
                        }
                    }
                }
        }
        // Runs when collection ends: detaches the Firestore listener, then cancels the local
        // relay.
        awaitClose { registration?.remove(); job.cancel() }
    }
    override suspend fun obtenerPorId(rutinaId: String): Rutina? = dao.obtenerRutina(rutinaId)?.let{toDomain(it)}
    override suspend fun crear(rutina: Rutina): Rutina {
        // A blank id gets a random UUID; both timestamps are reset, so reusing an existing id also
        // overwrites its creation date.
        val nueva = rutina.copy(id=if(rutina.id.isBlank()) UUID.randomUUID().toString() else rutina.id,fechaCreacion=Instant.now(),fechaActualizacion=Instant.now())
        // Steps are removed before activities, so child rows dropped from the tree do not linger
        // after the save.
        val (r,a,p) = entities(nueva); dao.eliminarPasosDeRutina(nueva.id); dao.eliminarActividadesDeRutina(nueva.id); dao.guardarRutinaCompleta(r,a,p); queue(nueva, OperacionSync.UPSERT); return nueva
    }
    /**
     * Raises the version by one, e.g. 3 becomes 4, and refreshes only the update time before
     * replacing the children as in crear.
     */
    override suspend fun actualizar(rutina: Rutina): Rutina { val r=rutina.copy(version=rutina.version+1,fechaActualizacion=Instant.now()); val(re,a,p)=entities(r); dao.eliminarPasosDeRutina(r.id); dao.eliminarActividadesDeRutina(r.id); dao.guardarRutinaCompleta(re,a,p); queue(r, OperacionSync.UPSERT); return r }
    /**
     * An unknown id throws IllegalArgumentException; the copy gets a fresh UUID, so crear keeps it
     * as a separate routine.
     */
    override suspend fun duplicar(rutinaId: String): Rutina { val o=requireNotNull(obtenerPorId(rutinaId)); return crear(o.copy(id=UUID.randomUUID().toString(),tipo=TipoRutina.PERSONALIZADA,nombre="${o.nombre} (copia)")) }
    override suspend fun cambiarEstado(rutinaId: String, estado: EstadoRutina) { val r=requireNotNull(obtenerPorId(rutinaId)); actualizar(r.copy(estado=estado)) }
    override suspend fun eliminar(rutinaId: String) {
        // An unknown id does nothing; with an active execution the routine is only flagged, and
        // removal happens later through resolverEliminacionDiferida.
        obtenerPorId(rutinaId) ?: return
        if (dao.tieneEjecucionActiva(rutinaId)) dao.marcarPendienteEliminacion(rutinaId)
        else resolverEliminacionDiferida(rutinaId)
    }

    /**
     * Local rows are always removed, but the delete marker is queued only when ownerUid returns an
     * owner.
     */
    override suspend fun resolverEliminacionDiferida(rutinaId: String) {
        val entity = dao.obtenerRutina(rutinaId) ?: return
        val owner = ownerUid()
        dao.eliminarPasosDeRutina(rutinaId)
        dao.eliminarActividadesDeRutina(rutinaId)
        dao.eliminarRutina(entity)
        if (owner == null) return
        val operationKey = "$owner:$rutinaId"
        // Clears earlier intents for the same key, so a still-queued upsert is replaced by the
        // delete instead of running alongside it.
        pending.removeRoutineIntents(operationKey)
        val tombstone = CambioPendienteEntity(
            id = UUID.randomUUID().toString(),
            entidad = EntidadSync.RUTINA,
            entidadId = operationKey,
            operacion = OperacionSync.DELETE,
            payloadJson = """{"id":"$rutinaId","ownerUid":"$owner"}""",
            creadoEn = Instant.now(),
        )
        pending.encolar(tombstone)
        SyncWorker.enqueue(context)
    }

    /**
     * Returns null for no session, a mode other than REGISTRADO, or a tutor without a linked user;
     * a null here disables queuing.
     */
    private fun ownerUid(): String? {
        val user = session.usuarioActual() ?: return null
        if (session.modo() != ModoSesion.REGISTRADO) return null
        return when (user.rol) {
            Rol.TUTOR -> user.usuarioACargoUid
            Rol.USUARIO -> user.uid
        }
    }

    private suspend fun queue(routine: Rutina, operation: OperacionSync) {
        val owner = ownerUid() ?: return
        val operationKey = "$owner:${routine.id}"
        // Keeps at most one intent per key: after two quick edits only the second payload remains
        // queued.
        pending.removeRoutineIntents(operationKey)
        pending.encolar(
            CambioPendienteEntity(
                id = UUID.randomUUID().toString(),
                entidad = EntidadSync.RUTINA,
                entidadId = operationKey,
                operacion = operation,
                payloadJson = RoutineFirestoreCodec.encode(routine, owner),
                creadoEn = Instant.now(),
            ),
        )
        SyncWorker.enqueue(context)
    }
}

/*
 * Keeps a signed-in account's routines in step between Firestore, a REST mutation layer and a Room
 * cache. Reading goes to the server when online and replaces the owner's cached rows in one
 * transaction; otherwise it serves Room. Most writes resolve the managed owner, require an ONLINE
 * state, re-read the server document, build a changed copy and hand it to guardar. guardar sends a
 * put, then caches whatever the server confirms, falling back to a reconciling re-read when the
 * outcome is uncertain. guardarLocal is the shared step that rewrites one routine's rows.
 */
package com.lorrovo.frontend.features.rutinas.data

import androidx.room.withTransaction
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.network.ConnectivityMonitor
import com.lorrovo.frontend.core.network.ConnectivityState
import com.lorrovo.frontend.features.rutinas.data.local.RutinaDatabase
import com.lorrovo.frontend.features.rutinas.data.local.toDomain
import com.lorrovo.frontend.features.rutinas.data.local.toEntities
import com.lorrovo.frontend.features.rutinas.data.remote.FirestoreRestMutations
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.data.remote.RutinaFirestoreCodec
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Every public operation reads the session and the connectivity state at call time, so results
 * change as soon as either changes, with no caching in this class.
 */
class RutinasRepository(
    private val database: RutinaDatabase,
    private val firestore: FirebaseFirestore,
    private val mutations: FirestoreRestMutations,
    private val session: SessionProvider,
    private val connectivity: ConnectivityMonitor,
) {
    /**
     * When true, listar skips its deferred deletions, eliminar never defers, and guardar returns
     * Uncertain as is instead of reconciling.
     */
    val usesNotificationApi: Boolean
        get() = mutations.usesNotificationApi

    /**
     * Picks the owner whose routines this account may change: for a tutor, the user in their
     * charge, which may be null; for a user, their own uid only when no tutor is linked or
     * puedeCrearRutinas is set. For example, a user with a linked tutor and puedeCrearRutinas
     * false gets null, so every write below is rejected with 403.
     */
    private fun managedOwnerUid(): String? {
        val usuario = session.usuarioActual() ?: return null
        return when (usuario.rol) {
            Rol.TUTOR -> usuario.usuarioACargoUid
            Rol.USUARIO -> usuario.uid.takeIf {
                usuario.tutorVinculadoUid.isNullOrBlank() || usuario.puedeCrearRutinas
            }
        }
    }

    fun observarConectividad(): Flow<ConnectivityState> = connectivity.observe()

    /**
     * Resolves the owner without the puedeCrearRutinas rule, so a user who may not write can still
     * list. No session gives Failure; a tutor with nobody in charge gets an empty list flagged
     * fromCache.
     */
    suspend fun listar(): RutinasResult<List<Rutina>> {
        val usuario = session.usuarioActual()
            ?: return RutinasResult.Failure("Iniciá sesión desde Cuenta para crear tus rutinas, o probá una plantilla.")
        val ownerUid = when (usuario.rol) {
            Rol.USUARIO -> usuario.uid
            Rol.TUTOR -> usuario.usuarioACargoUid
        } ?: return RutinasResult.Success(emptyList(), fromCache = true)

        // Any state other than ONLINE, not just a confirmed offline one, serves the Room cache,
        // and the result is flagged fromCache.
        if (connectivity.current() != ConnectivityState.ONLINE) {
            // Any Room error here collapses into one Failure message; routines are rebuilt with
            // their activities and steps by one DAO query per routine.
            return runCatching {
                val dao = database.rutinaDao()
                RutinasResult.Success(
                    dao.listarPorOwner(ownerUid).map { entity ->
                        entity.toDomain(
                            actividades = dao.actividades(entity.id),
                            pasos = dao.pasos(entity.id),
                        )
                    },
                    fromCache = true,
                )
            }.getOrElse {
                RutinasResult.Failure("No se pudieron cargar las rutinas guardadas.")
            }
        }

        // Any exception in the server read, the decoding or the Room sync lands in the generic
        // Failure below.
        return try {
            val remotas = firestore.collection("usuarios")
                .document(ownerUid)
                .collection("rutinas")
                .get(Source.SERVER)
                .await()
                .documents
                .map { RutinaFirestoreCodec.decode(it, ownerUid) }

            val remotasIds = remotas.map { it.id }.toHashSet()
            // Replaces the owner's local copy with the server state.
            database.withTransaction {
                val dao = database.rutinaDao()
                dao.listarPorOwner(ownerUid)
                    .filter { it.id !in remotasIds }
                    .forEach { dao.borrar(it.id) }
                remotas.forEach { guardarLocal(it) }
            }

            val eliminadas = mutableSetOf<String>()
            // Finishes deletions that eliminar deferred. A routine is skipped while a local
            // execution is still active, and only a Confirmed delete removes it from Room and from
            // the returned list; any other result leaves it listed and marked.
            remotas.filter { it.pendienteEliminacion && !mutations.usesNotificationApi }.forEach { rutina ->
                if (database.ejecucionDao().tieneActiva(rutina.id)) return@forEach
                val borrado = mutations.delete(
                    ownerUid = ownerUid,
                    routineId = rutina.id,
                    ownProfile = true,
                )
                if (borrado is MutationResult.Confirmed) {
                    database.rutinaDao().borrar(rutina.id)
                    eliminadas += rutina.id
                }
            }

            RutinasResult.Success(remotas.filterNot { it.id in eliminadas })
        } catch (e: Exception) {
            RutinasResult.Failure("No se pudieron consultar las rutinas. Revisá tu sesión y permisos.")
        }
    }

    suspend fun guardar(rutina: Rutina): MutationResult {
        // A null managed owner never equals the routine's owner here, so accounts without write
        // rights are rejected before any network check.
        if (managedOwnerUid() != rutina.ownerUid) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para gestionar la rutina.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) {
            return MutationResult.Offline
        }
        // Only the update timestamp changes, so fields taken below from rutina and from guardada
        // carry the same values.
        val guardada = rutina.copy(
            fechaActualizacion = System.currentTimeMillis(),
        )
        val actividades = guardada.actividades.map { actividad ->
            mapOf(
                "id" to actividad.id,
                "nombre" to actividad.nombre,
                "orden" to actividad.orden,
                "duracionEstimadaMinutos" to actividad.duracionEstimadaMinutos,
                "pasos" to actividad.pasos.map { paso ->
                    mapOf(
                        "id" to paso.id,
                        "nombre" to paso.nombre,
                        "orden" to paso.orden,
                        "duracionMinutos" to paso.duracionMinutos,
                        "pictogramaRef" to paso.pictogramaRef,
                        "recursoAudio" to paso.recursoAudio,
                    )
                },
            )
        }
        // estado is sent as the enum name, for example ACTIVA, which is the form the string checks
        // in cambiarEstado and archivar compare against.
        val campos = mapOf(
            "id" to rutina.id,
            "ownerUid" to rutina.ownerUid,
            "tipo" to rutina.tipo,
            "nombre" to rutina.nombre,
            "descripcion" to rutina.descripcion,
            "dias" to rutina.dias,
            "horaInicio" to rutina.horaInicio,
            "estado" to rutina.estado.name,
            "salteoHabilitado" to rutina.salteoHabilitado,
            "pendienteEliminacion" to rutina.pendienteEliminacion,
            "version" to rutina.version,
            "fechaCreacion" to guardada.fechaCreacion,
            "fechaActualizacion" to guardada.fechaActualizacion,
            "actividades" to actividades,
        )
        val resultado = mutations.put(
            ownerUid = guardada.ownerUid,
            routineId = guardada.id,
            fields = campos + ("changeId" to UUID.randomUUID().toString()),
            ownProfile = true,
        )
        if (resultado !is MutationResult.Confirmed) {
            // Uncertain is either passed through or resolved by re-reading the server; Rejected,
            // Offline and any other result are returned unchanged and nothing is cached.
            return when (resultado) {
                MutationResult.Uncertain -> if (mutations.usesNotificationApi) {
                    MutationResult.Uncertain
                } else {
                    reconciliarEscritura(guardada)
                }
                else -> resultado
            }
        }
        // After a confirmed put, the server's copy is cached when it can be read; if the read
        // fails or the document is missing, the locally built guardada is cached instead. The put
        // result is returned either way.
        val remotoConfirmado = runCatching {
            firestore.collection("usuarios")
                .document(guardada.ownerUid)
                .collection("rutinas")
                .document(guardada.id)
                .get(Source.SERVER)
                .await()
        }.getOrNull()?.takeIf { it.exists() }?.let {
            RutinaFirestoreCodec.decode(it, guardada.ownerUid)
        } ?: guardada
        database.withTransaction {
            guardarLocal(remotoConfirmado)
        }
        return resultado
    }

    /**
     * Decides an uncertain write by reading the document back: a failed read stays Uncertain, a
     * missing document is 404, and a document that differs in anything besides fechaActualizacion
     * is 409. For example, a server copy equal to the expected one but stamped 1000 instead of
     * 2000 counts as written, is cached, and yields Confirmed(200).
     */
    private suspend fun reconciliarEscritura(esperada: Rutina): MutationResult {
        val remoto = try {
            firestore
                .collection("usuarios")
                .document(esperada.ownerUid)
                .collection("rutinas")
                .document(esperada.id)
                .get(Source.SERVER)
                .await()
        } catch (e: Exception) {
            return MutationResult.Uncertain
        }
        if (!remoto.exists()) {
            return MutationResult.Rejected(404, "Firestore no confirmó la rutina. Revisá antes de volver a intentar.")
        }
        val actual = RutinaFirestoreCodec.decode(remoto, esperada.ownerUid)
        if (actual.copy(fechaActualizacion = esperada.fechaActualizacion) != esperada) {
            return MutationResult.Rejected(409, "Firestore conserva otra versión. Revisá la rutina antes de reintentar.")
        }
        database.withTransaction {
            guardarLocal(actual)
        }
        return MutationResult.Confirmed(200)
    }

    /**
     * Copies a server routine under new ids for the routine, every activity and every step,
     * resetting version to 1 and clearing the deletion mark. A routine named Mañana becomes Copia
     * de Mañana; estado, dias and horaInicio are kept.
     */
    suspend fun duplicar(routineId: String): MutationResult {
        val ownerUid = managedOwnerUid().orEmpty()
        if (ownerUid.isBlank()) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para duplicar rutinas.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) return MutationResult.Offline
        val original = runCatching {
            firestore.collection("usuarios").document(ownerUid)
                .collection("rutinas").document(routineId)
                .get(Source.SERVER)
                .await()
        }.getOrElse { return MutationResult.Uncertain }
        if (!original.exists()) return MutationResult.Rejected(404, "La rutina ya no existe.")
        val rutina = RutinaFirestoreCodec.decode(original, ownerUid)
        val ahora = System.currentTimeMillis()
        val actividades = rutina.actividades.map { actividad ->
            actividad.copy(
                id = UUID.randomUUID().toString(),
                pasos = actividad.pasos.map { paso -> paso.copy(id = UUID.randomUUID().toString()) },
            )
        }
        // Going through guardar repeats the owner and connectivity checks and stamps the update
        // time again.
        return guardar(
            rutina.copy(
                id = UUID.randomUUID().toString(),
                tipo = "PERSONALIZADA",
                nombre = "Copia de ${rutina.nombre}",
                fechaCreacion = ahora,
                fechaActualizacion = ahora,
                version = 1L,
                actividades = actividades,
                pendienteEliminacion = false,
            )
        )
    }

    /**
     * Creates a new PERSONALIZADA routine from a COPIA_PLANTILLA document, taking name,
     * description, days, start time and activities from the caller while the template document
     * itself stays in place.
     */
    suspend fun personalizarPlantilla(
        routineId: String,
        nombre: String,
        descripcion: String?,
        dias: List<Int>,
        horaInicio: String?,
        actividades: List<Actividad>,
    ): MutationResult {
        val ownerUid = managedOwnerUid().orEmpty()
        if (ownerUid.isBlank()) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para personalizar plantillas.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) return MutationResult.Offline
        val original = runCatching {
            firestore.collection("usuarios").document(ownerUid)
                .collection("rutinas").document(routineId)
                .get(Source.SERVER)
                .await()
        }.getOrElse { return MutationResult.Uncertain }
        if (!original.exists()) return MutationResult.Rejected(404, "La plantilla ya no existe.")
        // The type is checked on the raw field before decoding, so a routine already turned into
        // something else is refused with 409.
        if (original.getString("tipo") != "COPIA_PLANTILLA") {
            return MutationResult.Rejected(409, "La rutina ya no es una plantilla. Actualizá el listado e intentá de nuevo.")
        }
        val rutina = RutinaFirestoreCodec.decode(original, ownerUid)
        val ahora = System.currentTimeMillis()
        // Caller-supplied activities and steps get fresh ids, so ids from the template never
        // collide with the new routine's.
        val nuevasActividades = actividades.map { actividad ->
            actividad.copy(
                id = UUID.randomUUID().toString(),
                pasos = actividad.pasos.map { paso -> paso.copy(id = UUID.randomUUID().toString()) },
            )
        }
        return guardar(
            rutina.copy(
                id = UUID.randomUUID().toString(),
                tipo = "PERSONALIZADA",
                nombre = nombre.trim(),
                descripcion = descripcion?.trim()?.ifBlank { null },
                dias = dias,
                horaInicio = horaInicio,
                estado = EstadoRutina.ACTIVA,
                fechaCreacion = ahora,
                fechaActualizacion = ahora,
                version = 1L,
                actividades = nuevasActividades,
                pendienteEliminacion = false,
            )
        )
    }

    /**
     * Toggles between ACTIVA and INACTIVA on the server's current copy; an archived routine is
     * refused with 409 rather than reactivated.
     */
    suspend fun cambiarEstado(routineId: String, active: Boolean): MutationResult {
        val ownerUid = managedOwnerUid().orEmpty()
        if (ownerUid.isBlank()) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para cambiar el estado.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) return MutationResult.Offline
        val original = runCatching {
            firestore.collection("usuarios").document(ownerUid)
                .collection("rutinas").document(routineId)
                .get(Source.SERVER)
                .await()
        }.getOrElse { return MutationResult.Uncertain }
        if (!original.exists()) return MutationResult.Rejected(404, "La rutina ya no existe.")
        if (original.getString("estado") == EstadoRutina.ARCHIVADA.name) {
            return MutationResult.Rejected(409, "La política de archivado todavía está pendiente de definición.")
        }
        val rutina = RutinaFirestoreCodec.decode(original, ownerUid).copy(
            estado = if (active) EstadoRutina.ACTIVA else EstadoRutina.INACTIVA,
        )
        return guardar(rutina)
    }

    /**
     * Archiving an already archived routine returns Confirmed(200) without writing anything.
     */
    suspend fun archivar(routineId: String): MutationResult {
        val ownerUid = managedOwnerUid().orEmpty()
        if (ownerUid.isBlank()) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para archivar rutinas.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) return MutationResult.Offline
        val original = runCatching {
            firestore.collection("usuarios").document(ownerUid)
                .collection("rutinas").document(routineId)
                .get(Source.SERVER)
                .await()
        }.getOrElse { return MutationResult.Uncertain }
        if (!original.exists()) return MutationResult.Rejected(404, "La rutina ya no existe.")
        if (original.getString("estado") == EstadoRutina.ARCHIVADA.name) {
            return MutationResult.Confirmed(200)
        }
        val rutina = RutinaFirestoreCodec.decode(original, ownerUid).copy(estado = EstadoRutina.ARCHIVADA)
        return guardar(rutina)
    }

    /**
     * Deletes on the server and then in Room, removing the local rows only on Confirmed.
     */
    suspend fun eliminar(routineId: String): MutationResult {
        val ownerUid = managedOwnerUid().orEmpty()
        if (ownerUid.isBlank()) {
            return MutationResult.Rejected(403, "Esta cuenta no tiene permiso para eliminar rutinas.")
        }
        if (connectivity.current() != ConnectivityState.ONLINE) return MutationResult.Offline
        // With an execution in progress the routine is only marked for later deletion.
        if (!mutations.usesNotificationApi && database.ejecucionDao().tieneActiva(routineId)) {
            val original = runCatching {
                firestore.collection("usuarios").document(ownerUid)
                    .collection("rutinas").document(routineId)
                    .get(Source.SERVER)
                    .await()
            }.getOrElse { return MutationResult.Uncertain }
            if (!original.exists()) return MutationResult.Rejected(404, "La rutina ya no existe.")
            val pendiente = RutinaFirestoreCodec.decode(original, ownerUid).copy(pendienteEliminacion = true)
            val marcado = guardar(pendiente)
            return if (marcado is MutationResult.Confirmed) MutationResult.PendingDeletion else marcado
        }
        val resultado = mutations.delete(
            ownerUid = ownerUid,
            routineId = routineId,
            ownProfile = true,
        )
        if (resultado is MutationResult.Confirmed) database.rutinaDao().borrar(routineId)
        return resultado
    }

    /**
     * Lets a caller learn what the server holds after an Uncertain result. Success(null) means the
     * document does not exist; Room is not touched. The owner is resolved as in listar, without
     * the puedeCrearRutinas rule.
     */
    suspend fun leerTrasResultadoIncierto(routineId: String): RutinasResult<Rutina?> {
        val usuario = session.usuarioActual() ?: return RutinasResult.Failure("Sesión no disponible")
        val ownerUid = when (usuario.rol) {
            Rol.USUARIO -> usuario.uid
            Rol.TUTOR -> usuario.usuarioACargoUid
        } ?: return RutinasResult.Failure("No hay vínculo de usuario a cargo")
        return try {
            val snapshot = firestore.collection("usuarios")
                .document(ownerUid)
                .collection("rutinas")
                .document(routineId)
                .get(Source.SERVER)
                .await()
            RutinasResult.Success(snapshot.takeIf { it.exists() }?.let {
                RutinaFirestoreCodec.decode(it, ownerUid)
            })
        } catch (e: Exception) {
            // The exception's own message is passed through when present.
            RutinasResult.Failure(e.message ?: "No se pudo consultar Firestore")
        }
    }

    /**
     * Clears the routine's steps and activities before saving the routine and re-inserting its
     * children, so activities or steps removed from the routine do not linger. It opens no
     * transaction itself; listar, guardar and reconciliarEscritura wrap it in one.
     */
    private suspend fun guardarLocal(rutina: Rutina) {
        val dao = database.rutinaDao()
        val (rutinaEntity, actividades, pasos) = rutina.toEntities()
        dao.borrarPasos(rutina.id)
        dao.borrarActividades(rutina.id)
        dao.guardarRutina(rutinaEntity)
        // Empty child lists skip the insert calls entirely.
        if (actividades.isNotEmpty()) dao.guardarActividades(actividades)
        if (pasos.isNotEmpty()) dao.guardarPasos(pasos)
    }

    /** Sincroniza Room con el snapshot remoto: borra las rutinas locales ausentes y guarda las remotas. */
    internal suspend fun listarRemoto(
        ownerUid: String,
        routines: List<Rutina>,
        remoteIds: HashSet<String>,
    ) {
        // Unlike the same sync inside listar, these steps run without a transaction of their own.
        database.rutinaDao().listarPorOwner(ownerUid)
            .filterNot { it.id in remoteIds }
            .forEach { entity -> database.rutinaDao().borrar(entity.id) }
        routines.forEach { guardarLocal(it) }
    }

    /** Guarda localmente la rutina confirmada. */
    internal suspend fun guardarConfirmado(confirmed: Rutina) {
        // No transaction is opened here.
        guardarLocal(confirmed)
    }

    /** Reconcilia la caché local con el registro devuelto por la escritura. */
    internal suspend fun reconciliarEscrituraLocal(actual: Rutina) {
        // Writes the given record as is, with no comparison against an expected copy and no
        // transaction of its own.
        guardarLocal(actual)
    }

}

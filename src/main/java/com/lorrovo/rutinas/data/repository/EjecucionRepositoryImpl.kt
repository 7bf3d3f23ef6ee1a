/*
 * Stores routine executions and their event log, keeping guest executions in an in-memory map and
 * all others in the DAO. `iniciar` takes a snapshot of a routine, stores the new execution and
 * logs an INICIO event. `actualizar` and `registrarEvento` follow the same guest-versus-stored
 * split. Reads either check the map first (`obtenerActiva`) or fall back to it (`observar`). The
 * map lives only in this instance, so guest executions are lost with it.
 */
package com.lorrovo.rutinas.data.repository

import com.lorrovo.rutinas.data.local.EjecucionDao
import com.lorrovo.rutinas.data.local.EjecucionEntity
import com.lorrovo.rutinas.data.local.RegistroEventoDao
import com.lorrovo.rutinas.data.local.RegistroEventoEntity
import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.RutinaSnapshot
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import com.lorrovo.rutinas.domain.repository.RutinaRepository

import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EjecucionRepositoryImpl @Inject constructor(
    private val dao: EjecucionDao,
    private val eventos: RegistroEventoDao,
    private val rutinas: RutinaRepository,
    private val session: SessionProvider,
) : EjecucionRepository {

    // Las ejecuciones de invitado se guardan solo en memoria, no en la base local.
    private val invitados = mutableMapOf<String, EjecucionRutina>()

    private fun EjecucionEntity.toDomain() = EjecucionRutina(
        id = id,
        rutinaId = rutinaId,
        snapshot = snapshot,
        pasoActualIndex = pasoActualIndex,
        estado = estado,
        esInvitado = esInvitado,
        inicioReal = inicioReal,
        finReal = finReal,
    )

    /**
     * Stamps the row with the current session user's uid, or "guest" when no user is signed in.
     */
    private fun EjecucionRutina.toEntity() = EjecucionEntity(
        id = id,
        rutinaId = rutinaId,
        snapshot = snapshot,
        pasoActualIndex = pasoActualIndex,
        estado = estado,
        esInvitado = esInvitado,
        inicioReal = inicioReal,
        finReal = finReal,
        usuarioId = session.usuarioActual()?.uid ?: "guest",
    )

    override suspend fun iniciar(rutinaId: String, esInvitado: Boolean): EjecucionRutina {
        // Throws IllegalArgumentException when the routine does not exist or has no executable
        // steps.
        val rutina = requireNotNull(rutinas.obtenerPorId(rutinaId))
        require(rutina.esEjecutable()) { "La rutina no tiene pasos ejecutables" }

        // The snapshot copies name, skip flag and activities, so the execution keeps the values
        // read at start.
        val ejecucion = EjecucionRutina(
            id = UUID.randomUUID().toString(),
            rutinaId = rutina.id,
            snapshot = RutinaSnapshot(rutina.id, rutina.nombre, rutina.salteoHabilitado, rutina.actividades),
            esInvitado = esInvitado,
        )
        if (esInvitado) invitados[ejecucion.id] = ejecucion else dao.upsert(ejecucion.toEntity())

        // For guest executions, `registrarEvento` returns early because the id is already in
        // `invitados`, so no INICIO row is written.
        registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = ejecucion.id,
                tipo = TipoEvento.INICIO,
                pasoId = ejecucion.pasoActual?.id,
            )
        )
        return ejecucion
    }

    /**
     * An unfinished guest execution wins; the DAO is queried only when no guest match exists.
     */
    override suspend fun obtenerActiva(rutinaId: String): EjecucionRutina? =
        invitados.values.firstOrNull { it.rutinaId == rutinaId && it.estado != EstadoEjecucion.FINALIZADA }
            ?: dao.obtenerActiva(rutinaId)?.toDomain()

    /**
     * Emits only when the DAO flow emits, and reads the guest map at that moment. Guest updates
     * alone trigger no emission.
     */
    override fun observar(ejecucionId: String): Flow<EjecucionRutina?> =
        dao.observar(ejecucionId).map { it?.toDomain() ?: invitados[ejecucionId] }

    override suspend fun actualizar(ejecucion: EjecucionRutina) {
        if (ejecucion.esInvitado) invitados[ejecucion.id] = ejecucion
        // An update, not INSERT OR REPLACE: replacing the row would cascade-delete its event log.
        else dao.actualizar(ejecucion.toEntity())
    }

    override suspend fun registrarEvento(evento: RegistroEvento) {
        // Guest-mode sessions and guest executions never reach the event table.
        if (session.modo() == ModoSesion.INVITADO ||
            evento.ejecucionId in invitados
        ) return
        eventos.insertar(
            RegistroEventoEntity(
                id = evento.id,
                ejecucionId = evento.ejecucionId,
                tipo = evento.tipo,
                pasoId = evento.pasoId,
                momento = evento.momento,
            )
        )
    }

    /**
     * Reads stored events only; events for guest executions are never inserted.
     */
    override suspend fun eventosDe(ejecucionId: String): List<RegistroEvento> =
        eventos.obtenerPorEjecucion(ejecucionId).map {
            RegistroEvento(it.id, it.ejecucionId, it.tipo, it.pasoId, it.momento)
        }

    /**
     * Consults only stored rows, never the guest map.
     */
    override suspend fun reanudarPendiente(usuarioId: String): EjecucionRutina? =
        dao.obtenerPendienteDeReanudar(usuarioId)?.toDomain()
}

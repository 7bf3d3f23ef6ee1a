/*
 * Runs a guided routine as a chain of immutable snapshots. Each public step takes the caller's
 * current EjecucionSnapshot, writes the new cursor and state to the stored execution row, appends
 * an event and returns the updated copy, which the caller must pass to the next call. The row
 * keeps the routine encoded as JSON, so resuming rebuilds it and works out which steps were
 * confirmed from the event log. The state strings on the row and the event type strings are shared
 * between these writers and reanudar.
 */
package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.local.EjecucionDao
import com.lorrovo.frontend.features.rutinas.data.local.EjecucionEntity
import com.lorrovo.frontend.features.rutinas.data.local.EventoEjecucionEntity
import com.lorrovo.frontend.features.rutinas.data.local.RutinaSnapshotCodec
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados
import java.util.UUID

/**
 * Contrato usado por los ViewModels de la ejecución guiada.
 *
 * Encapsula la persistencia Room de las ejecuciones, la reanudación por uid,
 * la navegación entre pasos y el registro de eventos de cada ejecución.
 */
class EjecucionManager(
    private val dao: EjecucionDao,
    private val session: SessionProvider,
    private val enqueueNotifications: () -> Unit = {}
) {
    suspend fun iniciar(rutina: Rutina): EjecucionSnapshot {
        require(ExecutionAccessPolicy(session).canExecute()) { "Esta sesión no puede ejecutar rutinas." }
        val id = UUID.randomUUID().toString()
        val ahora = System.currentTimeMillis()
        // A session with no current user counts as a guest: the row gets a null ownerUid and no
        // notifications are enqueued.
        val invitado = session.usuarioActual() == null
        dao.guardar(
            EjecucionEntity(
                ejecucionId = id,
                ownerUid = session.usuarioActual()?.uid,
                rutinaId = rutina.id,
                snapshotJson = RutinaSnapshotCodec.encode(rutina),
                pasoActual = 0,
                estado = "EN_CURSO",
                esInvitado = invitado,
                startedAt = ahora,
                updatedAt = ahora
            )
        )
        // The start event carries no step id, so reanudar never counts it as a confirmed step.
        evento(id, "INICIADA", null)
        if (!invitado) enqueueNotifications()
        return EjecucionSnapshot(id, rutina)
    }

    /**
     * Recupera la ejecución activa del uid. Los pasos confirmados son los que
     * tienen algún evento de avance u omisión; el cursor es el persistido.
     */
    suspend fun reanudar(ownerUid: String): EjecucionSnapshot? {
        val entidad = dao.ejecucionActiva(ownerUid) ?: return null
        val rutina = RutinaSnapshotCodec.decode(entidad.snapshotJson)
        val ordenados = rutina.pasosOrdenados()
        val indiceById = ordenados.mapIndexed { indice, paso -> paso.id to indice }.toMap()
        // Events are matched to positions by step id, and those with a null or unknown id are
        // dropped. Because retroceder keeps earlier events and omitir logs both OMISION and AVANCE
        // for one step, a step stays confirmed after stepping back, and the set removes the
        // duplicate.
        val confirmados = dao.eventos(entidad.ejecucionId)
            .filter { it.tipo == "AVANCE" || it.tipo == "OMISION" }
            .mapNotNull { it.stepId?.let(indiceById::get) }
            .toSet()
        return EjecucionSnapshot(entidad.ejecucionId, rutina, entidad.pasoActual, confirmados, pausada = entidad.estado == "PAUSADA")
    }

    suspend fun pausar(ejecucionId: String, snapshot: EjecucionSnapshot): EjecucionSnapshot {
        // Pausing a finished or already paused run returns the input unchanged and writes nothing.
        if (snapshot.finalizada || snapshot.pausada) return snapshot
        persistir(ejecucionId, snapshot, "PAUSADA")
        // getOrNull yields a null step id when the cursor lies outside the ordered steps.
        evento(ejecucionId, "PAUSA", snapshot.rutina.pasosOrdenados().getOrNull(snapshot.pasoActual)?.id)
        return snapshot.copy(pausada = true)
    }

    suspend fun reanudarEjecucion(ejecucionId: String, snapshot: EjecucionSnapshot): EjecucionSnapshot {
        if (!snapshot.pausada) return snapshot
        persistir(ejecucionId, snapshot, "EN_CURSO")
        evento(ejecucionId, "REANUDACION", snapshot.rutina.pasosOrdenados().getOrNull(snapshot.pasoActual)?.id)
        return snapshot.copy(pausada = false)
    }

    suspend fun avanzar(ejecucionId: String, snapshot: EjecucionSnapshot): EjecucionSnapshot {
        require(ExecutionAccessPolicy(session).canExecute()) { "Esta sesión no puede confirmar pasos." }
        if (snapshot.finalizada) return snapshot
        val total = snapshot.rutina.pasosOrdenados().size
        // A routine with no steps is reported as finished without touching storage or logging any
        // event.
        if (total == 0) return snapshot.copy(finalizada = true)
        // With three steps, cursor 1 gives 2, so the run moves on and step 1 joins the confirmed
        // set. Cursor 2 gives 3, which reaches the total and finishes the run.
        val siguiente = snapshot.pasoActual + 1
        if (siguiente >= total) {
            val final = snapshot.copy(finalizada = true)
            persistir(ejecucionId, final, "FINALIZADA")
            // The finishing event is not an AVANCE, so reanudar counts the last step as confirmed
            // only if an OMISION was logged for it.
            evento(ejecucionId, "FINALIZADA", snapshot.rutina.pasosOrdenados().lastOrNull()?.id)
            if (session.usuarioActual() != null) enqueueNotifications()
            return snapshot.copy(finalizada = true)
        }
        val avanzado = snapshot.copy(
            pasoActual = siguiente,
            pasosConfirmados = snapshot.pasosConfirmados + snapshot.pasoActual,
            pausada = false
        )
        persistir(ejecucionId, avanzado, "EN_CURSO")
        evento(ejecucionId, "AVANCE", snapshot.rutina.pasosOrdenados().getOrNull(snapshot.pasoActual)?.id)
        return avanzado
    }

    /** Retrocede sin borrar los eventos previos. */
    suspend fun retroceder(ejecucionId: String, snapshot: EjecucionSnapshot): EjecucionSnapshot {
        require(ExecutionAccessPolicy(session).canExecute()) { "Esta sesión no puede recorrer rutinas." }
        if (snapshot.pasoActual == 0) return snapshot
        // Stored as EN_CURSO, so the returned snapshot is no longer paused either.
        val retrocedido = snapshot.copy(pasoActual = snapshot.pasoActual - 1, pausada = false)
        persistir(ejecucionId, retrocedido, "EN_CURSO")
        evento(ejecucionId, "RETROCESO", snapshot.rutina.pasosOrdenados().getOrNull(retrocedido.pasoActual)?.id)
        return retrocedido
    }

    suspend fun omitir(
        ejecucionId: String,
        snapshot: EjecucionSnapshot,
        confirmacionSinTutor: Boolean
    ): EjecucionSnapshot {
        require(ExecutionAccessPolicy(session).canExecute()) { "Esta sesión no puede omitir pasos." }
        val perfil = session.usuarioActual()
        // && binds tighter than ||, so skipping is allowed when the routine enables it, or when
        // the user has no linked tutor and has confirmed. A session with no current user counts as
        // having no tutor.
        val puedeOmitir = snapshot.rutina.salteoHabilitado || perfil?.tutorVinculadoUid.isNullOrEmpty() && confirmacionSinTutor
        require(puedeOmitir) { "Este paso no se puede omitir sin habilitación o confirmación." }
        // The OMISION event is written before avanzar runs. avanzar repeats the access check and
        // logs its own AVANCE or FINALIZADA event.
        evento(ejecucionId, "OMISION", snapshot.rutina.pasosOrdenados().getOrNull(snapshot.pasoActual)?.id)
        return avanzar(ejecucionId, snapshot)
    }

    suspend fun limpiarInvitado() {
        dao.limpiarInvitado()
    }

    private suspend fun persistir(id: String, snapshot: EjecucionSnapshot, estado: String) {
        // Missing rows are ignored and a finished row is never rewritten. Later pause or retreat
        // calls still log events but leave the stored cursor and state as they were.
        val actual = dao.buscar(id) ?: return
        if (actual.estado == "FINALIZADA") return
        // Only the cursor, state and timestamp change. The encoded routine, owner and start time
        // are kept from the stored row.
        dao.guardar(
            actual.copy(
                pasoActual = snapshot.pasoActual,
                estado = estado,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    private suspend fun evento(ejecucionId: String, tipo: String, stepId: String?) {
        dao.guardarEvento(
            EventoEjecucionEntity(
                eventId = UUID.randomUUID().toString(),
                ejecucionId = ejecucionId,
                tipo = tipo,
                stepId = stepId,
                occurredAt = System.currentTimeMillis()
            )
        )
    }
}

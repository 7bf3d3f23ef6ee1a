/*
 * Resumes a routine execution in the same order as pausing: it rejects guest executions, copies
 * the execution with state EN_CURSO, persists that copy, records a REANUDACION event for the
 * current step and returns the copy.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import java.util.UUID
import javax.inject.Inject

/**
 * Reanuda una ejecución pausada y registra el evento.
 *
 * Las ejecuciones iniciadas en modo invitado no se pueden reanudar.
 */
class ReanudarEjecucionUseCase @Inject constructor(
    private val repo: EjecucionRepository,
) {
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        // require throws IllegalArgumentException for a guest execution before anything is
        // written, so nothing is persisted or logged.
        require(!e.esInvitado) { "Las ejecuciones de invitado no se pueden reanudar" }
        val reanudada = e.copy(estado = EstadoEjecucion.EN_CURSO)
        repo.actualizar(reanudada)
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = TipoEvento.REANUDACION,
                pasoId = reanudada.pasoActual?.id,
            ),
        )
        return reanudada
    }
}

/*
 * Pauses a routine execution: the state becomes PAUSADA on a copy, the copy is persisted, then a
 * PAUSA event for the current step is recorded and the copy is returned.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import java.util.UUID
import javax.inject.Inject

/** Pausa la ejecución y registra el evento. */
class PausarEjecucionUseCase @Inject constructor(
    private val repo: EjecucionRepository,
) {
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        val pausada = e.copy(estado = EstadoEjecucion.PAUSADA)
        repo.actualizar(pausada)
        // The event id is a fresh random UUID, and pasoId is null when the paused copy has no
        // pasoActual.
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = TipoEvento.PAUSA,
                pasoId = pausada.pasoActual?.id,
            ),
        )
        return pausada
    }
}

/*
 * Moves an execution back one step, persists the updated copy and records a RETROCESO event naming
 * its new step, then returns the copy.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import java.util.UUID
import javax.inject.Inject

/** Retrocede al paso anterior (sin bajar de 0) y registra el evento. */
class RetrocederPasoUseCase @Inject constructor(
    private val repo: EjecucionRepository,
) {
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        // coerceAtLeast keeps the index at 0 or above: index 2 becomes 1, and 0 stays 0 while an
        // event is still recorded.
        val actualizada = e.copy(pasoActualIndex = (e.pasoActualIndex - 1).coerceAtLeast(0))
        repo.actualizar(actualizada)
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = TipoEvento.RETROCESO,
                pasoId = actualizada.pasoActual?.id,
            ),
        )
        return actualizada
    }
}

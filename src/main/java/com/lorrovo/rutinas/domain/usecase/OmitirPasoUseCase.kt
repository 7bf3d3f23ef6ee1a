package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import java.util.UUID
import javax.inject.Inject

/**
 * Omite el paso actual y registra el evento. Omitir el último paso finaliza la ejecución.
 */
class OmitirPasoUseCase @Inject constructor(
    private val repo: EjecucionRepository,
    private val finalizar: FinalizarEjecucionUseCase,
) {
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        if (e.estado == EstadoEjecucion.FINALIZADA) return e
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = TipoEvento.OMISION,
                pasoId = e.pasoActual?.id,
            ),
        )
        if (e.esUltimoPaso) return finalizar(e)
        val actualizada = e.copy(pasoActualIndex = e.pasoActualIndex + 1)
        repo.actualizar(actualizada)
        return actualizada
    }
}

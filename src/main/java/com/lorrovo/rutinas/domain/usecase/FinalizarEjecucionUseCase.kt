package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RegistroEvento
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import com.lorrovo.rutinas.domain.repository.RutinaRepository
import java.time.Instant
import java.util.UUID
import javax.inject.Inject

/**
 * Finaliza la ejecución y registra el evento. Como al avanzar desde el último paso, resuelve la
 * eliminación diferida de la rutina.
 */
class FinalizarEjecucionUseCase @Inject constructor(
    private val repo: EjecucionRepository,
    private val rutinas: RutinaRepository,
) {
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        if (e.estado == EstadoEjecucion.FINALIZADA) return e
        val finalizada = e.copy(estado = EstadoEjecucion.FINALIZADA, finReal = Instant.now())
        repo.actualizar(finalizada)
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = TipoEvento.FINALIZACION,
                pasoId = e.pasoActual?.id,
            ),
        )
        rutinas.obtenerPorId(finalizada.rutinaId)?.takeIf { it.pendienteEliminacion }
            ?.let { rutinas.resolverEliminacionDiferida(it.id) }
        return finalizada
    }
}

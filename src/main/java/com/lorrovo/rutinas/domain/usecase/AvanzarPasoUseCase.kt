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
 * Avanza un paso dentro de una ejecución activa.
 *
 * Regla extra: al finalizar la ejecución de una rutina pendiente de
 * eliminación diferida, se resuelve esa eliminación.
 */
class AvanzarPasoUseCase @Inject constructor(
    private val repo: EjecucionRepository,
    private val rutinas: RutinaRepository
) {
    /**
     * A finished execution is returned unchanged, so repeated calls save and log nothing more.
     */
    suspend operator fun invoke(e: EjecucionRutina): EjecucionRutina {
        if (e.estado == EstadoEjecucion.FINALIZADA) return e
        val actualizada = if (e.esUltimoPaso)
            e.copy(estado = EstadoEjecucion.FINALIZADA, finReal = Instant.now())
        else
            e.copy(pasoActualIndex = e.pasoActualIndex + 1)
        repo.actualizar(actualizada)
        // The event type follows the input's esUltimoPaso. The detail is the updated copy's
        // current step, which may be null once the execution finishes.
        repo.registrarEvento(
            RegistroEvento(
                id = UUID.randomUUID().toString(),
                ejecucionId = e.id,
                tipo = if (e.esUltimoPaso) TipoEvento.FINALIZACION else TipoEvento.AVANCE,
                pasoId = actualizada.pasoActual?.id
            )
        )
        // Eliminación diferida: al cerrar la ejecución, resolver la eliminación pendiente.
        if (actualizada.estado == EstadoEjecucion.FINALIZADA) {
            // Runs only after the finished state is saved, and only if the routine still exists
            // and is flagged for deferred deletion.
            rutinas.obtenerPorId(actualizada.rutinaId)?.takeIf { it.pendienteEliminacion }
                ?.let { rutinas.resolverEliminacionDiferida(it.id) }
        }
        return actualizada
    }
}

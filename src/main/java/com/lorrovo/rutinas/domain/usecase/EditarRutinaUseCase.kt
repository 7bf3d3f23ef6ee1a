package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.domain.repository.RutinaRepository

import javax.inject.Inject

/**
 * Edita una rutina. Si la rutina proviene de una plantilla
 * (tipo COPIA_PLANTILLA), NO modifica la original:
 * materializa la copia convertida en personalizada y aplica los cambios
 * sobre esa copia. Las rutinas personalizadas se actualizan in situ.
 */
class EditarRutinaUseCase @Inject constructor(
    private val repo: RutinaRepository
) {
    suspend operator fun invoke(r: Rutina): Rutina =
        if (r.tipo == TipoRutina.COPIA_PLANTILLA) {
            // The edited data goes onto a fresh duplicate: it keeps the copy's id and creation
            // date and becomes PERSONALIZADA.
            val copia = repo.duplicar(r.id)
            repo.actualizar(
                r.copy(id = copia.id, tipo = TipoRutina.PERSONALIZADA, fechaCreacion = copia.fechaCreacion)
            )
        } else {
            // Personalized routines are saved in place under their own id.
            repo.actualizar(r)
        }
}

/*
 * Forwards a routine id and its new state straight to the repository's state change, without
 * checks of its own.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.repository.RutinaRepository

import javax.inject.Inject

class CambiarEstadoRutinaUseCase @Inject constructor(
    private val repo: RutinaRepository
) {
    suspend operator fun invoke(id: String, e: EstadoRutina) {
        repo.cambiarEstado(id, e)
    }
}

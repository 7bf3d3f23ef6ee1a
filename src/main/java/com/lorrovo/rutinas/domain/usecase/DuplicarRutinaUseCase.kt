/*
 * Duplicates the routine with the given id through the repository and returns the routine the
 * repository produces.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.repository.RutinaRepository

import javax.inject.Inject

class DuplicarRutinaUseCase @Inject constructor(
    private val repo: RutinaRepository
) {
    suspend operator fun invoke(id: String): Rutina = repo.duplicar(id)
}

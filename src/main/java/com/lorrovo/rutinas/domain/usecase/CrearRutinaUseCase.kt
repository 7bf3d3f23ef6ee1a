/*
 * Creates a routine by handing it to the repository and returns the routine the repository gives
 * back.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.repository.RutinaRepository

import javax.inject.Inject

class CrearRutinaUseCase @Inject constructor(
    private val repo: RutinaRepository
) {
    suspend operator fun invoke(r: Rutina): Rutina = repo.crear(r)
}

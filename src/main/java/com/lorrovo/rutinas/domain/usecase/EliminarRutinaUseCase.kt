/*
 * Deletes a routine by id through the repository, with no deferred-deletion check of its own.
 */
package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.repository.RutinaRepository

import javax.inject.Inject

class EliminarRutinaUseCase @Inject constructor(
    private val repo: RutinaRepository
) {
    suspend operator fun invoke(id: String) {
        repo.eliminar(id)
    }
}

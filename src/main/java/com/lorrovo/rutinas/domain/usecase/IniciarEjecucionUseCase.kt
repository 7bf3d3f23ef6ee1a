package com.lorrovo.rutinas.domain.usecase

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import javax.inject.Inject

/** Inicia una ejecución nueva de la rutina. */
class IniciarEjecucionUseCase @Inject constructor(
    private val repo: EjecucionRepository,
) {
    suspend operator fun invoke(rutinaId: String, esInvitado: Boolean): EjecucionRutina =
        repo.iniciar(rutinaId, esInvitado)
}

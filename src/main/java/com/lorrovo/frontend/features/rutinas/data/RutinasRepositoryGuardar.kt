package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Guarda localmente la rutina confirmada. */
internal suspend fun RutinasRepository.guardarConfirmado(confirmed: Rutina) {
    // The confirmed record overwrites the local copy without further merging.
    guardarLocal(confirmed)
}

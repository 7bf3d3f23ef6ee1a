package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Reconcilia la caché local con el registro devuelto por la escritura. */
internal suspend fun RutinasRepository.reconciliarEscrituraLocal(actual: Rutina) {
    // The record returned by the write replaces the cached copy as-is.
    guardarLocal(actual)
}

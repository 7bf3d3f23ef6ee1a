/*
 * Immutable execution progress: the current step index, confirmed step indices and pause and
 * finish flags.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

data class EjecucionSnapshot(
    val ejecucionId: String,
    val rutina: Rutina,
    val pasoActual: Int = 0,
    val pasosConfirmados: Set<Int> = emptySet(),
    val finalizada: Boolean = false,
    val pausada: Boolean = false
)

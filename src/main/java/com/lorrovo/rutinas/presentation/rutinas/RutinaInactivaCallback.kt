/*
 * Pairs a routine with a state-change function so that invoking it with no arguments marks the
 * routine INACTIVA.
 */
package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Rutina

internal class RutinaInactivaCallback(
    private val changeState: (String, EstadoRutina) -> Unit,
    private val rutina: Rutina
) : () -> Unit {
    override fun invoke() {
        changeState(rutina.id, EstadoRutina.INACTIVA)
    }
}

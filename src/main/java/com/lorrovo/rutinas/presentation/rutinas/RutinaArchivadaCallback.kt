/*
 * Turns a held routine and a state-change function into a no-argument action that archives that
 * routine.
 */
package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Rutina

internal class RutinaArchivadaCallback(
    private val changeState: (String, EstadoRutina) -> Unit,
    private val rutina: Rutina
) : () -> Unit {
    override fun invoke() {
        // Each call sends the same id and state again.
        changeState(rutina.id, EstadoRutina.ARCHIVADA)
    }
}

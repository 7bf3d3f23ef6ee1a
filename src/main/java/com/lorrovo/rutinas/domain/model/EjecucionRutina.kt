/*
 * Tracks one run of a routine over its snapshot; step getters recompute the ordered steps on each
 * access, and pasoActual is null once the index leaves range.
 */
package com.lorrovo.rutinas.domain.model

import java.time.Instant

data class EjecucionRutina(
    val id: String,
    val rutinaId: String,
    val snapshot: RutinaSnapshot,
    val pasoActualIndex: Int = 0,
    val estado: EstadoEjecucion = EstadoEjecucion.EN_CURSO,
    val esInvitado: Boolean = false,
    val inicioReal: Instant = Instant.now(),
    val finReal: Instant? = null
) {
    val pasos: List<Paso> get() = snapshot.pasosOrdenados()
    val pasoActual: Paso? get() = pasos.getOrNull(pasoActualIndex)
    val esUltimoPaso: Boolean get() = pasoActualIndex == pasos.lastIndex
}

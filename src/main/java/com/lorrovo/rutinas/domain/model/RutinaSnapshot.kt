/*
 * Serializable copy of a routine with its activities and their steps.
 */
package com.lorrovo.rutinas.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RutinaSnapshot(
    val rutinaId: String,
    val nombre: String,
    val salteoHabilitado: Boolean,
    val actividades: List<Actividad>
) {
    /**
     * Activity order wins; step order only ranks steps within one activity.
     */
    fun pasosOrdenados(): List<Paso> =
        actividades.sortedBy { it.orden }.flatMap { actividad -> actividad.pasos.sortedBy { it.orden } }
}

/*
 * Immutable routine model whose defaults describe an active, version-1 routine with no days, start
 * time, description or activities.
 */
package com.lorrovo.rutinas.domain.model

import java.time.Instant

/**
 * Both timestamps default to Instant.now() when the object is built, so copy() keeps the existing
 * values unless new ones are passed explicitly.
 */
data class Rutina(
    val id: String,
    val tipo: TipoRutina,
    val nombre: String,
    val descripcion: String? = null,
    val dias: List<Int> = emptyList(),
    val horaInicio: String? = null,
    val estado: EstadoRutina = EstadoRutina.ACTIVA,
    val salteoHabilitado: Boolean = false,
    val pendienteEliminacion: Boolean = false,
    val version: Long = 1,
    val fechaCreacion: Instant = Instant.now(),
    val fechaActualizacion: Instant = Instant.now(),
    val actividades: List<Actividad> = emptyList()
) {
    // Ejecutable solo si tiene actividades y cada una tiene al menos un paso
    fun esEjecutable(): Boolean =
        actividades.isNotEmpty() && actividades.all { it.pasos.isNotEmpty() }
}

/*
 * An activity within a routine, holding its ordered steps and optional duration.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

data class Actividad(
    val id: String,
    val nombre: String,
    val orden: Int,
    val duracionEstimadaMinutos: Int? = null,
    val pasos: List<Paso> = emptyList()
)

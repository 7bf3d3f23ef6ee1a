/*
 * Immutable data for a step: id, name, order and three optional attributes that default to null.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

data class Paso(
    val id: String,
    val nombre: String,
    val orden: Int,
    val duracionMinutos: Int? = null,
    val pictogramaRef: String? = null,
    val recursoAudio: String? = null
)

package com.lorrovo.rutinas.domain.model

import kotlinx.serialization.Serializable

/**
 * Un paso dentro de una actividad.
 */
@Serializable
data class Paso(
    val id: String,
    val actividadId: String,
    val nombre: String,
    val orden: Int,
    val duracionMinutos: Int? = null,
    val pictogramaRef: String,
    val recursoAudio: String? = null
)

package com.lorrovo.rutinas.domain.model

import kotlinx.serialization.Serializable

/**
 * Una línea dentro de una rutina.
 */
@Serializable
data class Actividad(
    val id: String,
    val rutinaId: String,
    val nombre: String,
    val orden: Int,
    val duracionEstimadaMinutos: Int? = null,
    val pasos: List<Paso> = emptyList()
)

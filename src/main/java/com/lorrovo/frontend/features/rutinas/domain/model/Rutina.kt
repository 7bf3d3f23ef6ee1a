package com.lorrovo.frontend.features.rutinas.domain.model

/**
 * Modelo de dominio puro (sin dependencias de Android ni Room). Nullable explícito: [descripcion]
 * y [horaInicio].
 */
data class Rutina(
    val id: String,
    val ownerUid: String,
    val tipo: String,
    val nombre: String,
    val descripcion: String? = null,
    val dias: List<Int> = emptyList(),
    val horaInicio: String? = null,
    val estado: EstadoRutina = EstadoRutina.ACTIVA,
    val salteoHabilitado: Boolean = false,
    val pendienteEliminacion: Boolean = false,
    val version: Long = 1,
    val fechaCreacion: Long = 0L,
    val fechaActualizacion: Long = 0L,
    val actividades: List<Actividad> = emptyList()
)

/** Orden plano de todos los pasos de una rutina (por orden de actividad, luego por orden de paso). */
fun Rutina.pasosOrdenados(): List<Paso> =
    actividades.sortedBy { it.orden }.flatMap { actividad -> actividad.pasos.sortedBy { it.orden } }

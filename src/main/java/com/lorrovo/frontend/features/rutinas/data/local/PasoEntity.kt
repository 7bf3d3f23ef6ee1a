/*
 * Room row for one paso inside an actividad; orden sorts it, and duration and media references are
 * optional.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity

@Entity(tableName = "pasos", primaryKeys = ["id"])
data class PasoEntity(
    val id: String,
    val actividadId: String,
    val nombre: String,
    val orden: Int,
    val duracionMinutos: Int?,
    val pictogramaRef: String?,
    val recursoAudio: String?
)

/*
 * Room row for one actividad of a rutina; orden sets its position, and duracionEstimadaMinutos may
 * be absent.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity

@Entity(tableName = "actividades", primaryKeys = ["id"])
data class ActividadEntity(
    val id: String,
    val rutinaId: String,
    val nombre: String,
    val orden: Int,
    val duracionEstimadaMinutos: Int?
)

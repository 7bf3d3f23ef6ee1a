/*
 * Room row for one routine in table rutinas, keyed by string id; days are stored as JSON text, and
 * activities and steps live in separate entities.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rutinas")
data class RutinaEntity(
    @PrimaryKey val id: String,
    val ownerUid: String,
    val tipo: String,
    val nombre: String,
    val descripcion: String?,
    val diasJson: String,
    val horaInicio: String?,
    val estado: String,
    val salteoHabilitado: Boolean,
    val pendienteEliminacion: Boolean,
    val version: Long,
    val fechaCreacion: Long,
    val fechaActualizacion: Long
)

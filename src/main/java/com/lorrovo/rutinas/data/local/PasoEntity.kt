/*
 * Room row for one activity step in the pasos table, read by RutinaDao sorted by orden.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the activity deletes its steps, and no two steps of one activity may share an orden.
 */
@Entity(
    tableName = "pasos",
    foreignKeys = [ForeignKey(ActividadEntity::class, ["id"], ["actividadId"],
        onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["actividadId", "orden"], unique = true)],
)
data class PasoEntity(
    @PrimaryKey val id: String,
    val actividadId: String,
    val nombre: String,
    val orden: Int,
    val duracionMinutos: Int?,
    val pictogramaRef: String,
    val recursoAudio: String?,
)

/*
 * Room table of activities, each tied to a routine row by rutinaId and positioned within it by
 * orden, with an optional estimated duration in minutes.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a routine row also deletes its activities through the cascade.
 */
@Entity(
    tableName = "actividades",
    foreignKeys = [
        ForeignKey(
            entity = RutinaEntity::class,
            parentColumns = ["id"],
            childColumns = ["rutinaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("rutinaId")]
)
data class ActividadEntity(
    @PrimaryKey val id: String,
    val rutinaId: String,
    val nombre: String,
    val orden: Int,
    val duracionEstimadaMinutos: Int?
)

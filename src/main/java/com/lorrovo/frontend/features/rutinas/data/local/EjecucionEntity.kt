package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * estado is matched by its literal strings ('EN_CURSO', 'PAUSADA') in EjecucionDao. Guest rows
 * (esInvitado) are left out of sync and removed by cleanup.
 */
@Entity(tableName = "ejecuciones")
data class EjecucionEntity(
    @PrimaryKey val ejecucionId: String,
    val ownerUid: String?,
    val rutinaId: String,
    val snapshotJson: String,
    val pasoActual: Int,
    val estado: String,
    val esInvitado: Boolean,
    val startedAt: Long,
    val updatedAt: Long
)

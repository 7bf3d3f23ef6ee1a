package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity

/**
 * tipo values are matched literally by EjecucionDao when cleaning guest events.
 */
@Entity(tableName = "eventos_ejecucion", primaryKeys = ["eventId"])
data class EventoEjecucionEntity(
    val eventId: String,
    val ejecucionId: String,
    val tipo: String,
    val stepId: String?,
    val occurredAt: Long
)

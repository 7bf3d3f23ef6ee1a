package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Entity

/**
 * tipo holds the event names EjecucionManager writes (INICIADA, AVANCE, OMISION, PAUSA, ...).
 */
@Entity(tableName = "eventos_ejecucion", primaryKeys = ["eventId"])
data class EventoEjecucionEntity(
    val eventId: String,
    val ejecucionId: String,
    val tipo: String,
    val stepId: String?,
    val occurredAt: Long
)

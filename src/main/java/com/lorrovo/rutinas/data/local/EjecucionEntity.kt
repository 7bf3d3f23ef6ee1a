package com.lorrovo.rutinas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.RutinaSnapshot
import java.time.Instant

/**
 * Réplica local de una ejecución de rutina.
 *
 * [snapshot] es una copia de la rutina tal como estaba al iniciar.
 */
@Entity(tableName = "ejecuciones_offline")
data class EjecucionEntity(
    @PrimaryKey val id: String,
    val rutinaId: String,
    val snapshot: RutinaSnapshot,
    val pasoActualIndex: Int,
    val estado: EstadoEjecucion,
    val esInvitado: Boolean,
    val inicioReal: Instant,
    val finReal: Instant?,
    val usuarioId: String
)

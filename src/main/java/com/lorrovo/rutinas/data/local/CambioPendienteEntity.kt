package com.lorrovo.rutinas.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.OperacionSync
import java.time.Instant

/**
 * Cambio pendiente de sincronizar.
 *
 * Guarda qué cambió: entidad + operación + payload.
 */
@Entity(tableName = "cambios_pendientes")
data class CambioPendienteEntity(
    @PrimaryKey val id: String,
    val entidad: EntidadSync,
    val entidadId: String,
    val operacion: OperacionSync,
    /** Payload serializado a JSON. */
    val payloadJson: String,
    val creadoEn: Instant
)

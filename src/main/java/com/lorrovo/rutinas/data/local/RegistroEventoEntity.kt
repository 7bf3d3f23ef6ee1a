/*
 * Room row for one logged event of an execution, stored in registros_evento; rows are deleted with
 * their execution through the cascading foreign key.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import com.lorrovo.rutinas.domain.model.TipoEvento
import java.time.Instant

@Entity(
    tableName = "registros_evento",
    foreignKeys = [ForeignKey(EjecucionEntity::class, ["id"], ["ejecucionId"],
        onDelete = ForeignKey.CASCADE)],
)
data class RegistroEventoEntity(
    @PrimaryKey val id: String,
    val ejecucionId: String,
    val tipo: TipoEvento,
    val pasoId: String?,
    val momento: Instant,
)

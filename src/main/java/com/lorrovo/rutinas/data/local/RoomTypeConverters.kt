/*
 * Tells Room how to store types it cannot save directly: instants as epoch milliseconds, day lists
 * as comma-separated text, enums by constant name and routine snapshots as JSON. Room calls each
 * "from" function on write and its "to" partner on read, so every pair must round-trip.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.TypeConverter
import com.lorrovo.rutinas.domain.model.EntidadSync
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.OperacionSync
import com.lorrovo.rutinas.domain.model.RutinaSnapshot
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.model.TipoRutina
import java.time.Instant
import kotlinx.serialization.json.Json

class RoomTypeConverters {
    /**
     * Unknown keys in stored JSON are skipped, so snapshots with extra fields still decode, but a
     * missing required field still throws.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sub-millisecond precision is dropped, so an instant read back may differ from the one
     * written.
     */
    @TypeConverter fun fromInstant(value: Instant?): Long? = value?.toEpochMilli()
    @TypeConverter fun toInstant(value: Long?): Instant? = value?.let(Instant::ofEpochMilli)

    /**
     * [1, 3, 5] becomes "1,3,5"; null and an empty list both become an empty string and read back
     * as an empty list.
     */
    @TypeConverter
    fun fromDiasList(value: List<Int>?): String = value?.joinToString(",").orEmpty()

    /**
     * A blank or non-numeric entry, as in "1,,3", makes toInt throw.
     */
    @TypeConverter
    fun toDiasList(value: String?): List<Int> =
        if (value.isNullOrBlank()) emptyList() else value.split(",").map { it.trim().toInt() }

    /**
     * Constant names are stored, so renaming a constant makes valueOf throw on existing rows;
     * RutinaDao also compares these names as SQL literals.
     */
    @TypeConverter fun fromEstadoRutina(value: EstadoRutina): String = value.name
    @TypeConverter fun toEstadoRutina(value: String): EstadoRutina = EstadoRutina.valueOf(value)

    @TypeConverter fun fromTipoRutina(value: TipoRutina): String = value.name
    @TypeConverter fun toTipoRutina(value: String): TipoRutina = TipoRutina.valueOf(value)

    @TypeConverter fun fromEstadoEjecucion(value: EstadoEjecucion): String = value.name
    @TypeConverter fun toEstadoEjecucion(value: String): EstadoEjecucion = EstadoEjecucion.valueOf(value)

    @TypeConverter fun fromTipoEvento(value: TipoEvento): String = value.name
    @TypeConverter fun toTipoEvento(value: String): TipoEvento = TipoEvento.valueOf(value)

    @TypeConverter fun fromEntidadSync(value: EntidadSync): String = value.name
    @TypeConverter fun toEntidadSync(value: String): EntidadSync = EntidadSync.valueOf(value)

    @TypeConverter fun fromOperacionSync(value: OperacionSync): String = value.name
    @TypeConverter fun toOperacionSync(value: String): OperacionSync = OperacionSync.valueOf(value)

    @TypeConverter fun fromRutinaSnapshot(value: RutinaSnapshot): String =
        json.encodeToString(RutinaSnapshot.serializer(), value)

    @TypeConverter fun toRutinaSnapshot(value: String): RutinaSnapshot =
        json.decodeFromString(RutinaSnapshot.serializer(), value)
}

/*
 * Appends event log rows and reads back one execution's events, oldest first by momento.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RegistroEventoDao {
    /**
     * With no conflict strategy set, Room aborts, so inserting a duplicate id throws.
     */
    @Insert
    suspend fun insertar(evento: RegistroEventoEntity)

    @Query("SELECT * FROM registros_evento WHERE ejecucionId = :ejecucionId ORDER BY momento")
    suspend fun obtenerPorEjecucion(ejecucionId: String): List<RegistroEventoEntity>
}

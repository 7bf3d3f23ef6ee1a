/*
 * Room access to locally stored routine executions. Rows are written with upsert or actualizar and
 * watched by id as a Flow. Both lookups treat an execution as active only while its estado is
 * EN_CURSO or PAUSADA, searching either per routine or per user.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EjecucionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(ejecucion: EjecucionEntity)

    /**
     * Emits null while no row has this id, and emits again when the table changes.
     */
    @Query("SELECT * FROM ejecuciones_offline WHERE id = :id")
    fun observar(id: String): Flow<EjecucionEntity?>

    /**
     * Changes only a row whose id already exists; unlike upsert, it never inserts.
     */
    @Update
    suspend fun actualizar(ejecucion: EjecucionEntity)

    /**
     * Only the most recently started active execution is returned; null when none is in progress
     * or paused.
     */
    @Query(
        "SELECT * FROM ejecuciones_offline " +
            "WHERE rutinaId = :rutinaId AND estado IN ('EN_CURSO', 'PAUSADA') " +
            "ORDER BY inicioReal DESC LIMIT 1"
    )
    suspend fun obtenerActiva(rutinaId: String): EjecucionEntity?

    @Query(
        "SELECT * FROM ejecuciones_offline " +
            "WHERE usuarioId = :usuarioId AND estado IN ('EN_CURSO', 'PAUSADA') " +
            "ORDER BY inicioReal DESC LIMIT 1"
    )
    /**
     * Same filter as obtenerActiva, but across all of the user's routines, so the latest
     * inicioReal wins.
     */
    suspend fun obtenerPendienteDeReanudar(usuarioId: String): EjecucionEntity?

    @Query("DELETE FROM ejecuciones_offline WHERE usuarioId = :usuarioId")
    suspend fun borrarCuenta(usuarioId: String)
}

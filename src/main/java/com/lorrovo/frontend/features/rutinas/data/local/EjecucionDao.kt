/*
 * Room access to executions and their events. guardar and guardarEvento upsert by primary key, so
 * saving an existing id replaces the row. ejecucionActiva picks the most recently updated EN_CURSO
 * or PAUSADA execution of an owner, and paraSincronizar lists only that owner's non-guest
 * executions in start order.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EjecucionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardar(ejecucion: EjecucionEntity)
    /**
     * Returns null when no execution has that id.
     */
    @Query("SELECT * FROM ejecuciones WHERE ejecucionId = :id LIMIT 1") suspend fun buscar(id: String): EjecucionEntity?
    @Query("SELECT * FROM ejecuciones WHERE ownerUid = :ownerUid AND estado IN ('EN_CURSO', 'PAUSADA') ORDER BY updatedAt DESC LIMIT 1") suspend fun ejecucionActiva(ownerUid: String): EjecucionEntity?
    @Query("SELECT * FROM ejecuciones WHERE ownerUid = :ownerUid AND esInvitado = 0 ORDER BY startedAt, ejecucionId") suspend fun paraSincronizar(ownerUid: String): List<EjecucionEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardarEvento(evento: EventoEjecucionEntity)
    /**
     * Events come back oldest first, so reading them in order replays them as they occurred.
     */
    @Query("SELECT * FROM eventos_ejecucion WHERE ejecucionId = :id ORDER BY occurredAt ASC") suspend fun eventos(id: String): List<EventoEjecucionEntity>
    /**
     * Deletes every guest execution; owned executions are never touched.
     */
    @Query("DELETE FROM ejecuciones WHERE esInvitado = 1")
    suspend fun limpiarInvitado()

    /**
     * Only 'EN_CURSO' counts here, so a PAUSADA execution returns false, unlike ejecucionActiva,
     * which also matches PAUSADA.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ejecuciones WHERE rutinaId = :routineId AND estado = 'EN_CURSO')")
    suspend fun tieneActiva(routineId: String): Boolean
}

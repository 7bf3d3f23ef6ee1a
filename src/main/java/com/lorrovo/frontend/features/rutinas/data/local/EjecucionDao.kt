package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EjecucionDao {
    /**
     * REPLACE overwrites the whole row that has the same ejecucionId, so callers must pass every
     * field, not just the changed ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardar(ejecucion: EjecucionEntity)
    @Query("SELECT * FROM ejecuciones WHERE ejecucionId = :id LIMIT 1") suspend fun buscar(id: String): EjecucionEntity?
    @Query("SELECT * FROM ejecuciones WHERE ownerUid = :ownerUid AND estado IN ('RUNNING', 'PAUSED') ORDER BY updatedAt DESC LIMIT 1") suspend fun ejecucionActiva(ownerUid: String): EjecucionEntity?
    @Query("SELECT * FROM ejecuciones WHERE ownerUid = :ownerUid OR esInvitado = 1 OR ownerUid IS NULL") suspend fun paraSincronizar(ownerUid: String): List<EjecucionEntity>
    /**
     * Saving an event twice with the same eventId keeps a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardarEvento(evento: EventoEjecucionEntity)
    /**
     * Events with equal occurredAt come back in no guaranteed order.
     */
    @Query("SELECT * FROM eventos_ejecucion WHERE ejecucionId = :id ORDER BY occurredAt ASC") suspend fun eventos(id: String): List<EventoEjecucionEntity>
    /**
     * Only executions that are guest or have no ownerUid lose their SUBTASK_COMPLETED,
     * SUBTASK_SKIPPED, PAUSED and RESUMED events; events of any other tipo are kept, and owned
     * executions are never touched.
     */
    @Query("DELETE FROM eventos_ejecucion WHERE ejecucionId IN (SELECT ejecucionId FROM ejecuciones WHERE esInvitado = 1 OR ownerUid IS NULL) AND tipo IN ('SUBTASK_COMPLETED', 'SUBTASK_SKIPPED', 'PAUSED', 'RESUMED') AND eventId NOT IN (SELECT eventId FROM eventos_ejecucion WHERE tipo = 'COMPLETED' AND ejecucionId IN (SELECT ejecucionId FROM ejecuciones WHERE esInvitado = 1 OR ownerUid IS NULL))")
    suspend fun limpiarInvitado()

    /**
     * Only 'RUNNING' counts here, so a PAUSED execution returns false, unlike ejecucionActiva,
     * which also matches PAUSED.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ejecuciones WHERE rutinaId = :routineId AND estado = 'RUNNING')")
    suspend fun tieneActiva(routineId: String): Boolean
}

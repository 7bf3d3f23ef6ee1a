/*
 * Room access for rutinas and their actividades and pasos. Saves are upserts that replace rows
 * sharing an id, and child reads come back sorted by orden. observarPorOwner emits a fresh list
 * whenever the rutinas table changes, while listarPorOwner returns a one-time snapshot; both put
 * the most recently updated rutina first.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RutinaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardarRutina(rutina: RutinaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardarActividades(actividades: List<ActividadEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun guardarPasos(pasos: List<PasoEntity>)
    @Query("SELECT * FROM rutinas WHERE ownerUid = :ownerUid ORDER BY fechaActualizacion DESC") fun observarPorOwner(ownerUid: String): Flow<List<RutinaEntity>>
    @Query("SELECT * FROM rutinas WHERE ownerUid = :ownerUid ORDER BY fechaActualizacion DESC") suspend fun listarPorOwner(ownerUid: String): List<RutinaEntity>
    /**
     * Returns null when no rutina has that id.
     */
    @Query("SELECT * FROM rutinas WHERE id = :id LIMIT 1") suspend fun buscar(id: String): RutinaEntity?
    @Query("SELECT * FROM actividades WHERE rutinaId = :rutinaId ORDER BY orden ASC") suspend fun actividades(rutinaId: String): List<ActividadEntity>
    // Pasos only reference their actividad, so the rutina is resolved through actividades
    @Query("SELECT * FROM pasos WHERE actividadId IN (SELECT id FROM actividades WHERE rutinaId = :rutinaId) ORDER BY actividadId ASC, orden ASC") suspend fun pasos(rutinaId: String): List<PasoEntity>
    @Query("DELETE FROM rutinas WHERE id = :id") suspend fun borrar(id: String)
    @Query("DELETE FROM actividades WHERE rutinaId = :rutinaId") suspend fun borrarActividades(rutinaId: String)
    /**
     * Must run before borrarActividades, since the subquery needs the actividades rows to find
     * these pasos.
     */
    @Query("DELETE FROM pasos WHERE actividadId IN (SELECT id FROM actividades WHERE rutinaId = :rutinaId)") suspend fun borrarPasos(rutinaId: String)
}

/*
 * Reads and writes routines with their activities and steps in Room. The routine list comes from
 * an observable query that hides rows marked for deletion, while single routines, activities and
 * steps are read once, the latter two sorted by orden. Whole routines are saved in transactions,
 * parents before children, and a synced routine first loses its old activities and steps. Deletion
 * is either soft, through marcarPendienteEliminacion, or a real row delete.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RutinaDao {
    @Query(
        """
        SELECT *
        FROM rutinas
        WHERE usuarioId = :usuarioId
        AND pendienteEliminacion = 0
        ORDER BY nombre
        """,
    )
    /**
     * The Flow emits again whenever the rutinas table changes, sorted by nombre.
     */
    fun observarRutinas(
        usuarioId: String,
    ): Flow<List<RutinaEntity>>

    /**
     * Also returns a routine that is marked for deletion, so its deferred deletion can complete.
     */
    @Query(
        """
        SELECT *
        FROM rutinas
        WHERE id = :rutinaId
        """,
    )
    suspend fun obtenerRutina(
        rutinaId: String,
    ): RutinaEntity?

    @Query(
        """
        SELECT *
        FROM actividades
        WHERE rutinaId = :rutinaId
        ORDER BY orden
        """,
    )
    suspend fun obtenerActividades(
        rutinaId: String,
    ): List<ActividadEntity>

    @Query(
        """
        SELECT *
        FROM pasos
        WHERE actividadId = :actividadId
        ORDER BY orden
        """,
    )
    suspend fun obtenerPasos(
        actividadId: String,
    ): List<PasoEntity>

    /**
     * The literals must match EstadoEjecucion names as RoomTypeConverters stores them; the result
     * is true if any execution of the routine is in either state.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM ejecuciones_offline
            WHERE rutinaId = :rutinaId
            AND estado IN ('EN_CURSO', 'PAUSADA')
        )
        """,
    )
    suspend fun tieneEjecucionActiva(
        rutinaId: String,
    ): Boolean

    /**
     * REPLACE turns an insert with an existing id into an overwrite instead of an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRutina(
        rutina: RutinaEntity,
    )

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertActividades(
        actividades: List<ActividadEntity>,
    )

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPasos(
        pasos: List<PasoEntity>,
    )

    /**
     * Matches by primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun actualizarRutina(
        rutina: RutinaEntity,
    )

    /**
     * Routine, then activities, then steps, so each child finds its parent row; the transaction
     * undoes all three if one fails.
     */
    @Transaction
    suspend fun guardarRutinaCompleta(
        rutina: RutinaEntity,
        actividades: List<ActividadEntity>,
        pasos: List<PasoEntity>,
    ) {
        upsertRutina(rutina)
    upsertActividades(actividades)
    upsertPasos(pasos)
    }

    @Transaction
    suspend fun reemplazarRutinaSincronizada(
        rutina: RutinaEntity,
        actividades: List<ActividadEntity>,
        pasos: List<PasoEntity>,
    ) {
        // Steps go first because this query finds them through the routine's activities, which the
        // next line deletes; without this clearing, activities or steps absent from the new lists
        // would remain.
        eliminarPasosDeRutina(rutina.id)
        eliminarActividadesDeRutina(rutina.id)
        guardarRutinaCompleta(rutina, actividades, pasos)
    }

    /**
     * This is a soft delete: the row stays but is excluded from observarRutinas.
     */
    @Query(
        """
        UPDATE rutinas
        SET pendienteEliminacion = 1
        WHERE id = :rutinaId
        """,
    )
    suspend fun marcarPendienteEliminacion(
        rutinaId: String,
    )

    /**
     * Matches the row by primary key only; the other fields of the passed entity are not compared.
     */
    @Delete
    suspend fun eliminarRutina(
        rutina: RutinaEntity,
    )

    @Query("DELETE FROM pasos WHERE actividadId IN (SELECT id FROM actividades WHERE rutinaId = :rutinaId)")
    suspend fun eliminarPasosDeRutina(
        rutinaId: String,
    )

    @Query("DELETE FROM actividades WHERE rutinaId = :rutinaId")
    suspend fun eliminarActividadesDeRutina(
        rutinaId: String,
    )

    /**
     * Activities and steps go with their routines through the cascading foreign keys.
     */
    @Query("DELETE FROM rutinas WHERE usuarioId = :usuarioId")
    suspend fun borrarCuenta(
        usuarioId: String,
    )
}

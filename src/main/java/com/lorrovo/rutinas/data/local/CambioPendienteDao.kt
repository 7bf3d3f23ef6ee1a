/*
 * A queue of pending sync changes kept in Room. Changes are enqueued, then read oldest first by
 * creadoEn, either all of them or for one entity kind. They are deleted one at a time, or in bulk
 * by entity kind and key. reemplazarIntencionCredencial combines a bulk delete with an insert
 * inside one transaction.
 */
package com.lorrovo.rutinas.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lorrovo.rutinas.domain.model.EntidadSync

@Dao
interface CambioPendienteDao {

    /**
     * REPLACE overwrites a queued change with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun encolar(cambio: CambioPendienteEntity)

    @Query("SELECT * FROM cambios_pendientes ORDER BY creadoEn ASC")
    suspend fun obtenerPendientes(): List<CambioPendienteEntity>

    @Query("SELECT * FROM cambios_pendientes WHERE entidad = :entidad ORDER BY creadoEn ASC")
    suspend fun obtenerPendientesDe(entidad: EntidadSync): List<CambioPendienteEntity>

    @Delete
    suspend fun eliminar(cambio: CambioPendienteEntity)

    /**
     * Besides changes keyed by this routine, this also deletes RUTINA changes keyed by the literal
     * 'rutinas'.
     */
    @Query(
        "DELETE FROM cambios_pendientes " +
            "WHERE entidad = 'RUTINA' AND entidadId IN (:routineKey, 'rutinas')"
    )
    suspend fun removeRoutineIntents(routineKey: String)

    @Query(
        "DELETE FROM cambios_pendientes " +
            "WHERE entidad = 'CUENTA' " +
            "AND entidadId = :owner"
    )
    suspend fun removeAccountPending(owner: String)

    @Query("DELETE FROM cambios_pendientes WHERE entidad = 'CONTACTO_CONFIANZA' AND entidadId = :owner")
    suspend fun removeContactPending(owner: String)

    @Query(
        "DELETE FROM cambios_pendientes " +
            "WHERE entidad = 'CREDENCIAL_TUTOR' AND entidadId = :accountId"
    )
    suspend fun removeCredentialIntents(accountId: String)

    /**
     * Removes every change of the account: keyed by the uid, by "user:<uid>" or by "<uid>:<id>".
     */
    @Query(
        "DELETE FROM cambios_pendientes " +
            "WHERE entidadId = :uid OR entidadId = 'user:' || :uid OR entidadId LIKE :uid || ':%'"
    )
    /**
     * For uid 'abc', rows with entidadId 'abc', 'user:abc' or 'abc:5' go, whatever their entidad;
     * LIKE treats % or _ in uid as wildcards.
     */
    suspend fun borrarCuenta(uid: String)

    /**
     * Matches the same rows that removeRoutineIntents would delete, so true means that call would
     * remove at least one.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM cambios_pendientes WHERE entidad = 'RUTINA' AND entidadId IN (:routineKey, 'rutinas'))")
    suspend fun hasRoutineIntent(routineKey: String): Boolean

    /**
     * Delete and insert commit together, so readers never see the account without a credential
     * intent. Afterwards, this change is the only credential intent for its entidadId. Any other
     * entity kind fails require before anything is deleted.
     */
    @Transaction
    suspend fun reemplazarIntencionCredencial(cambio: CambioPendienteEntity) {
        require(cambio.entidad == EntidadSync.CREDENCIAL_TUTOR)
        removeCredentialIntents(cambio.entidadId)
        encolar(cambio)
    }
}

/*
 * Declares routine storage. observarRutinas streams a user's routines, and obtenerPorId may return
 * null. crear, actualizar and duplicar return the resulting Rutina, while cambiarEstado, eliminar
 * and resolverEliminacionDiferida act on a routine by id.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Rutina
import kotlinx.coroutines.flow.Flow

interface RutinaRepository {
    fun observarRutinas(usuarioId: String): Flow<List<Rutina>>
    suspend fun obtenerPorId(rutinaId: String): Rutina?
    suspend fun crear(rutina: Rutina): Rutina
    suspend fun actualizar(rutina: Rutina): Rutina
    suspend fun cambiarEstado(rutinaId: String, estado: EstadoRutina)
    suspend fun duplicar(rutinaId: String): Rutina
    suspend fun eliminar(rutinaId: String)
    suspend fun resolverEliminacionDiferida(rutinaId: String)
}

/*
 * Persists routine executions. iniciar creates one for a routine, actualizar saves changes, and
 * observar streams one by id. registrarEvento and eventosDe write and read its event log.
 */
package com.lorrovo.rutinas.domain.repository

import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.RegistroEvento
import kotlinx.coroutines.flow.Flow

interface EjecucionRepository {
    /**
     * Returns a nullable value, so a routine may have no active execution.
     */
    suspend fun obtenerActiva(rutinaId: String): EjecucionRutina?

    suspend fun reanudarPendiente(usuarioId: String): EjecucionRutina?

    suspend fun iniciar(rutinaId: String, esInvitado: Boolean): EjecucionRutina
    suspend fun actualizar(ejecucion: EjecucionRutina)
    fun observar(ejecucionId: String): Flow<EjecucionRutina?>
    suspend fun registrarEvento(evento: RegistroEvento)
    suspend fun eventosDe(ejecucionId: String): List<RegistroEvento>
}

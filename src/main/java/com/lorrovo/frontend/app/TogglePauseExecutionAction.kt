/*
 * Flips an execution's pause state. The snapshot's pausada flag chooses between reanudarEjecucion
 * and pausar, and the manager's returned snapshot is passed back.
 */
package com.lorrovo.frontend.app

import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot

internal suspend fun togglePauseExecutionAction(
    executionManager: EjecucionManager,
    snapshot: EjecucionSnapshot,
): EjecucionSnapshot {
    val ejecucionId = snapshot.ejecucionId
    return if (snapshot.pausada) {
        executionManager.reanudarEjecucion(ejecucionId, snapshot)
    } else {
        executionManager.pausar(ejecucionId, snapshot)
    }
}

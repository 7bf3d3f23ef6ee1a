/*
 * Moves an execution forward by passing the snapshot and its own ejecucionId to the manager's
 * avanzar and returning the snapshot it gives back.
 */
package com.lorrovo.frontend.app

import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot

internal suspend fun advanceExecutionAction(
    executionManager: EjecucionManager,
    snapshot: EjecucionSnapshot,
): EjecucionSnapshot = executionManager.avanzar(snapshot.ejecucionId, snapshot)

/*
 * Steps an execution backward through the manager's retroceder, keyed by the snapshot's own
 * ejecucionId, and returns the resulting snapshot.
 */
package com.lorrovo.frontend.app

import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot

internal suspend fun rewindExecutionAction(
    executionManager: EjecucionManager,
    snapshot: EjecucionSnapshot,
): EjecucionSnapshot = executionManager.retroceder(snapshot.ejecucionId, snapshot)

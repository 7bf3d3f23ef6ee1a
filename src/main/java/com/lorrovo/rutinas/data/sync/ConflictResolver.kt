/*
 * Picks sync winners by ordered comparisons: timestamp first, then version or update source, then
 * change id as a final string tiebreak.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.security.data.TutorPasswordUpdateSource

/**
 * Resolución de conflictos con desempates deterministas.
 */
object ConflictResolver {
    /**
     * True only when the remote triple is strictly greater; e.g. equal times with remote version 3
     * against local 2 gives true, while fully identical triples keep local.
     */
    fun remoteAccountWins(
        localTime: Long,
        localVersion: Long,
        localChangeId: String,
        remoteTime: Long,
        remoteVersion: Long,
        remoteChangeId: String,
    ): Boolean = compareValuesBy(
        Triple(remoteTime, remoteVersion, remoteChangeId),
        Triple(localTime, localVersion, localChangeId),
        { it.first },
        { it.second },
        { it.third },
    ) > 0

    /**
     * Has no change-id tiebreak, so equal date and equal version return local.
     */
    fun elegir(local: Rutina, remoto: Rutina): Rutina =
        if (remoto.fechaActualizacion > local.fechaActualizacion ||
            (remoto.fechaActualizacion == local.fechaActualizacion && remoto.version > local.version)
        ) remoto else local

    fun tutorCredentialWins(
        localUpdatedAt: Long?,
        localSource: TutorPasswordUpdateSource?,
        localChangeId: String,
        incomingUpdatedAt: Long,
        incomingSource: TutorPasswordUpdateSource,
        incomingChangeId: String,
    ): Boolean = when {
        // A local row lacking either its time or its source always yields to incoming.
        localSource == null || localUpdatedAt == null -> true
        // Differing sources ignore timestamps entirely, and incoming wins only if it comes from
        // TUTOR.
        localSource != incomingSource -> incomingSource == TutorPasswordUpdateSource.TUTOR
        else -> compareValuesBy(
            Triple(incomingUpdatedAt, incomingSource.name, incomingChangeId),
            Triple(localUpdatedAt, localSource.name, localChangeId),
            { it.first },
            { it.second },
            { it.third },
        ) > 0
    }
}

/*
 * Reloads the routine list into a shared Compose state each time an ONLINE connectivity value is
 * collected, and discards the result if the session identity changed or the load failed.
 */
package com.lorrovo.frontend.app

import androidx.compose.runtime.MutableState

import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.network.ConnectivityState
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.RutinasResult
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

import kotlinx.coroutines.flow.FlowCollector

class RoutinesCollector(
    private val repository: RutinasRepository,
    private val session: SessionProvider,
    private val routines: MutableState<List<Rutina>>,
) : FlowCollector<ConnectivityState> {
    override suspend fun emit(value: ConnectivityState) {
        // Any value other than ONLINE is ignored, so going offline keeps the last list shown.
        if (value != ConnectivityState.ONLINE) return
        // Captured before the suspending load so it can be compared once the load returns.
        val loadingActor = session.identity()
        val loaded = repository.listar()
        // Drop the result if the signed-in identity changed while loading.
        if (session.identity() != loadingActor) return
        when (loaded) {
            is RutinasResult.Success -> routines.value = loaded.value
            is RutinasResult.Failure -> Unit
        }
    }
}

package com.lorrovo.rutinas.presentation.rutinas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.rutinas.data.port.LocalStepHelp
import com.lorrovo.rutinas.data.port.LocalStepMessages
import com.lorrovo.rutinas.domain.execution.RequestContext
import com.lorrovo.rutinas.domain.execution.RequestValidity
import com.lorrovo.rutinas.domain.model.EjecucionRutina
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.port.EstadoRutinaMensaje
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.PictogramProvider
import com.lorrovo.rutinas.domain.port.PictogramResource
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.port.StepMessage
import com.lorrovo.rutinas.domain.port.StepMessageContext
import com.lorrovo.rutinas.domain.port.StepMessageProvider
import com.lorrovo.rutinas.domain.repository.EjecucionRepository
import com.lorrovo.rutinas.domain.usecase.AvanzarPasoUseCase
import com.lorrovo.rutinas.domain.usecase.FinalizarEjecucionUseCase
import com.lorrovo.rutinas.domain.usecase.IniciarEjecucionUseCase
import com.lorrovo.rutinas.domain.usecase.OmitirPasoUseCase
import com.lorrovo.rutinas.domain.usecase.PausarEjecucionUseCase
import com.lorrovo.rutinas.domain.usecase.ReanudarEjecucionUseCase
import com.lorrovo.rutinas.domain.usecase.RetrocederPasoUseCase
import com.lorrovo.rutinas.presentation.common.TtsController

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Controls guided execution of a routine. Transitions go through the use cases; step message
 * and pictogram enrichment is applied only while its request is still current.
 */
@HiltViewModel
class EjecucionViewModel @Inject constructor(
    private val repository: EjecucionRepository,
    private val iniciar: IniciarEjecucionUseCase,
    private val avanzar: AvanzarPasoUseCase,
    private val pausar: PausarEjecucionUseCase,
    private val reanudar: ReanudarEjecucionUseCase,
    private val retroceder: RetrocederPasoUseCase,
    private val omitir: OmitirPasoUseCase,
    private val finalizar: FinalizarEjecucionUseCase,
    private val session: SessionProvider,
    private val stepMessages: StepMessageProvider,
    private val pictogramProvider: PictogramProvider,
    private val tts: TtsController,
    private val localStepHelp: LocalStepHelp = LocalStepHelp(LocalStepMessages()),
) : ViewModel() {

    private val _ejecucion = MutableStateFlow<EjecucionRutina?>(null)
    val ejecucion: StateFlow<EjecucionRutina?> = _ejecucion.asStateFlow()

    private val _mensaje = MutableStateFlow<StepMessage?>(null)
    val mensaje: StateFlow<StepMessage?> = _mensaje.asStateFlow()

    private val _pictograma = MutableStateFlow<PictogramResource?>(null)
    val pictograma: StateFlow<PictogramResource?> = _pictograma.asStateFlow()

    val voiceAvailable: StateFlow<Boolean> = tts.disponible

    private val validity = RequestValidity()
    private var generation: Int = 0
    // The last load or transition launched; each one waits for it, so they run one after another.
    private var lastOperation: Job? = null
    private var loadedSession: String? = null

    /**
     * Includes account identity, not only role, so results started under another account are
     * not applied.
     */
    fun sessionKey(): String = session.usuarioActual()?.let { "${it.uid}:${it.rol}" } ?: "guest"

    fun stopSpeech() = tts.detener()

    fun speak(text: String) = tts.hablar(text)

    /**
     * Local help for a step, always using the in-progress message state.
     */
    suspend fun selectHelp(name: String): StepHelpContent =
        localStepHelp.select(name, EstadoRutinaMensaje.EN_PROGRESO)

    /**
     * Invalidates all pending enrichment requests and silences the speech engine.
     */
    fun cancelMessages() {
        validity.invalidate()
        stopSpeech()
    }

    /**
     * Compares against the session key recorded by the last cargar call.
     */
    fun ownsCurrentSession(): Boolean = loadedSession == sessionKey()

    /**
     * Restores the active execution for the routine or starts a new one, then enriches it.
     */
    fun cargar(rutinaId: String) {
        val actor = sessionKey()
        // Reloading the same routine for the same session key is a no-op, so repeated calls keep
        // the current step and message.
        if (_ejecucion.value?.rutinaId == rutinaId && loadedSession == actor) return
        cancelMessages()
        loadedSession = actor
        // Each load takes a new generation, so a load or transition finishing after a newer load
        // has started sees a mismatch and drops its result.
        val version = ++generation
        val previous = lastOperation
        lastOperation = viewModelScope.launch {
            previous?.join()
            // Cleared before fetching so the screen never shows the previous routine's step,
            // message or pictogram while loading.
            _ejecucion.value = null
            _mensaje.value = null
            _pictograma.value = null
            val restored = repository.obtenerActiva(rutinaId)
                ?: iniciar(rutinaId, session.modo() == ModoSesion.INVITADO)
            // Discard the result if another load or transition began meanwhile, or if the
            // signed-in account or role changed while fetching.
            if (version != generation || sessionKey() != actor) return@launch
            _ejecucion.value = restored
            enriquecer(restored)
        }
    }

    fun avanzar() = actualizar { avanzar(it) }
    fun pausar() = actualizar { pausar(it) }
    fun reanudar() = actualizar { reanudar(it) }
    fun retroceder() = actualizar { retroceder(it) }
    fun omitir() = actualizar { omitir(it) }
    fun finalizar() = actualizar { finalizar(it) }

    /**
     * True when the current user has the USUARIO role and a linked tutor, who is told of the skip.
     */
    fun requiereConfirmacionDeSalteo(): Boolean {
        val actual = session.usuarioActual()
        return actual?.rol == Rol.USUARIO && actual.tutorVinculadoUid != null
    }

    private fun actualizar(operation: suspend (EjecucionRutina) -> EjecucionRutina) {
        // Pending enrichment is invalidated and speech stopped before the transition, so a late
        // message for the old step is never applied or spoken.
        cancelMessages()
        val actor = sessionKey()
        val version = generation
        val previous = lastOperation
        // A transition starts from the state that the load or transition before it left.
        lastOperation = viewModelScope.launch {
            previous?.join()
            // Without a loaded execution, transitions do nothing.
            val current = _ejecucion.value ?: return@launch
            val updated = operation(current)
            if (version != generation || sessionKey() != actor) return@launch
            _ejecucion.value = updated
            // The old step's message and pictogram are cleared before the new one is enriched.
            _mensaje.value = null
            _pictograma.value = null
            enriquecer(updated)
        }
    }

    private suspend fun enriquecer(ejecucion: EjecucionRutina) {
        val paso = ejecucion.pasoActual
        if (paso == null) {
            _mensaje.value = null
            _pictograma.value = null
            return
        }
        val estado = when (ejecucion.estado) {
            // Index 0 while in progress is the routine start and gets the INICIO message instead
            // of EN_PROGRESO.
            EstadoEjecucion.EN_CURSO -> if (ejecucion.pasoActualIndex == 0) {
                EstadoRutinaMensaje.INICIO
            } else {
                EstadoRutinaMensaje.EN_PROGRESO
            }
            EstadoEjecucion.PAUSADA -> EstadoRutinaMensaje.PAUSA
            EstadoEjecucion.FINALIZADA -> EstadoRutinaMensaje.FINALIZACION
        }
        // The request is tied to session, execution id, snapshot hash and step id; any change in
        // these before the message arrives makes it stale.
        val request = validity.begin(
            RequestContext(sessionKey(), ejecucion.id, ejecucion.snapshot.hashCode().toString(), paso.id),
        )
        val message = stepMessages.messageFor(StepMessageContext(estado, paso.nombre))
        // If the execution was cleared while the message was fetched, nothing is applied.
        val current = _ejecucion.value ?: return
        // Apply the result only if the execution is unchanged and the request is still current.
        if (current == ejecucion && validity.consumeIfCurrent(
                request,
                RequestContext(sessionKey(), current.id, current.snapshot.hashCode().toString(), current.pasoActual?.id),
            )
        ) {
            _mensaje.value = message
            _pictograma.value = pictogramProvider.resolve(paso.pictogramaRef)
        }
    }
}

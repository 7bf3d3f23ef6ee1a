package com.lorrovo.rutinas.data.port

import com.lorrovo.rutinas.domain.port.OrigenMensaje
import com.lorrovo.rutinas.domain.port.StepMessage
import com.lorrovo.rutinas.domain.port.StepMessageContext
import com.lorrovo.rutinas.domain.port.StepMessageProvider
import com.lorrovo.rutinas.domain.port.TipoMensaje
import javax.inject.Inject

/**
 * Implementación LOCAL del puerto de mensajes. Devuelve el nombre del paso
 * como mensaje principal.
 */
class LocalStepMessages @Inject constructor() : StepMessageProvider {
    /**
     * Never returns null: the step name becomes the main message, the second field stays null,
     * typed as a local reminder.
     */
    override suspend fun messageFor(context: StepMessageContext): StepMessage = StepMessage(
        context.nombrePaso,
        null,
        TipoMensaje.RECORDATORIO,
        OrigenMensaje.LOCAL,
    )
}

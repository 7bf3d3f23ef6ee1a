package com.lorrovo.rutinas.data.port

import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.rutinas.domain.port.EstadoRutinaMensaje
import com.lorrovo.rutinas.domain.port.StepMessage
import com.lorrovo.rutinas.domain.port.StepMessageContext
import javax.inject.Inject

/**
 * Selector de texto de ayuda: compone [LocalStepMessages] y convierte su
 * resultado con `StepHelpContent.fromInstruction`.
 */
class LocalStepHelp @Inject constructor(
    private val local: LocalStepMessages,
) {
    /**
     * Selecciona el texto de instrucción para el paso con [stepName].
     */
    suspend fun select(stepName: String?, state: EstadoRutinaMensaje): StepHelpContent =
        StepHelpContent.fromInstruction(forStep(stepName, state)?.mensajePrincipal)

    /**
     * Mensaje completo (no solo su `mensajePrincipal`) para [stepName], o
     * `null` si el nombre del paso está vacío.
     */
    suspend fun forStep(stepName: String?, state: EstadoRutinaMensaje): StepMessage? {
        // Null or blank names never reach the provider, so select then passes null to
        // fromInstruction.
        if (stepName.isNullOrBlank()) return null
        // The name is passed as given, surrounding whitespace included.
        return local.messageFor(StepMessageContext(state, stepName))
    }
}

/*
 * Holds the message categories carried in StepMessage.tipo, where RECORDATORIO is the default.
 */
package com.lorrovo.rutinas.domain.port

enum class TipoMensaje {
    RECORDATORIO,
    CONSEJO,
    REFUERZO
}

/*
 * Lists the four routine stages that a StepMessageContext can report when asking for a step
 * message.
 */
package com.lorrovo.rutinas.domain.port

enum class EstadoRutinaMensaje {
    INICIO,
    EN_PROGRESO,
    PAUSA,
    FINALIZACION
}

/*
 * Is the input to StepMessageProvider.messageFor, carrying the routine stage, the step name and a
 * tone that defaults to NEUTRAL.
 */
package com.lorrovo.rutinas.domain.port

data class StepMessageContext(
    val estadoRutina: EstadoRutinaMensaje,
    val nombrePaso: String,
    val tono: Tono = Tono.NEUTRAL
)

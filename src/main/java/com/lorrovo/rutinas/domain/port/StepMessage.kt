/*
 * Holds the text StepMessageProvider returns: a required main line, an optional second line, a
 * type that defaults to RECORDATORIO, and origin LOCAL.
 */
package com.lorrovo.rutinas.domain.port

data class StepMessage(
    val mensajePrincipal: String,
    val mensajeSecundario: String? = null,
    val tipo: TipoMensaje = TipoMensaje.RECORDATORIO,
    val origen: OrigenMensaje = OrigenMensaje.LOCAL
)

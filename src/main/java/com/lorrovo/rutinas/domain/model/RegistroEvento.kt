/*
 * Immutable event record; pasoId may be null and momento defaults to construction time.
 */
package com.lorrovo.rutinas.domain.model

import java.time.Instant

data class RegistroEvento(
    val id: String,
    val ejecucionId: String,
    val tipo: TipoEvento,
    val pasoId: String? = null,
    val momento: Instant = Instant.now()
)

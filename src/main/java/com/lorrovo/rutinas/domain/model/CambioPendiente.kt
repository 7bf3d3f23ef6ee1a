package com.lorrovo.rutinas.domain.model

import java.time.Instant

/**
 * Cambios locales no sincronizados (outbox).
 */
data class CambioPendiente(
    val id: String,
    val entidad: EntidadSync,
    val entidadId: String,
    val operacion: OperacionSync,
    val payloadJson: String,
    val creadoEn: Instant = Instant.now()
)

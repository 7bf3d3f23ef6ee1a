/*
 * Lifecycle states of a routine; catalog templates load as ACTIVA.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

enum class EstadoRutina {
    ACTIVA,
    INACTIVA,
    ARCHIVADA
}

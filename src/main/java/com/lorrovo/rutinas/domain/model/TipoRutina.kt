/*
 * Two routine kinds; code branching on this enum must handle both constants.
 */
package com.lorrovo.rutinas.domain.model

enum class TipoRutina { COPIA_PLANTILLA, PERSONALIZADA }

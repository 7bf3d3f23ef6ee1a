/*
 * Three routine states; ordinal comparison follows declaration order, ACTIVA lowest.
 */
package com.lorrovo.rutinas.domain.model

enum class EstadoRutina { ACTIVA, INACTIVA, ARCHIVADA }

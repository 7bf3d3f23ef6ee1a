/*
 * Three run states; EjecucionRutina starts in EN_CURSO by default.
 */
package com.lorrovo.rutinas.domain.model

enum class EstadoEjecucion { EN_CURSO, PAUSADA, FINALIZADA }

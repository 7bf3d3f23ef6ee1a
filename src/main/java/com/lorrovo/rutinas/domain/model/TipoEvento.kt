/*
 * Closed set of seven event kinds; reordering constants changes their ordinal values.
 */
package com.lorrovo.rutinas.domain.model

enum class TipoEvento { INICIO, AVANCE, RETROCESO, PAUSA, REANUDACION, OMISION, FINALIZACION }

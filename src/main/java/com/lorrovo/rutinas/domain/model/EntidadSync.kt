/*
 * Five entity-kind constants; ordinal and name follow declaration order.
 */
package com.lorrovo.rutinas.domain.model

enum class EntidadSync { RUTINA, RESUMEN, CUENTA, CONTACTO_CONFIANZA, CREDENCIAL_TUTOR }

/*
 * Result of time validation: a formatted HH:MM value, an error message, or neither.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

data class RoutineTimeValidation(
    val value: String? = null,
    val error: String? = null
)

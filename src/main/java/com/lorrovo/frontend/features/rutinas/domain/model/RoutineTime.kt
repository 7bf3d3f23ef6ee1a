/*
 * Converts between digit-only time input and the stored HH:MM form: validation pads three digits
 * to four and range-checks hour and minute, and the stored-value check strips the colon and
 * requires an exact round trip.
 */
package com.lorrovo.frontend.features.rutinas.domain.model

fun acceptsRoutineTimeInput(input: String): Boolean =
    input.length <= 4 && input.all { it in '0'..'9' }

fun validateRoutineTime(input: String): RoutineTimeValidation {
    // Empty input yields neither a value nor an error.
    if (input.isEmpty()) return RoutineTimeValidation()
    if (!acceptsRoutineTimeInput(input)) {
        return RoutineTimeValidation(error = "Ingresá 3 o 4 números")
    }
    if (input.length !in 3..4) {
        return RoutineTimeValidation(error = "Ingresá 3 o 4 números")
    }
    // Example: "930" pads to "0930" and gives 09:30, while "2460" fails the range check.
    val normalized = input.padStart(4, '0')
    val hour = normalized.take(2).toInt()
    val minute = normalized.takeLast(2).toInt()
    return if (hour <= 23 && minute <= 59) {
        RoutineTimeValidation(value = "${normalized.take(2)}:${normalized.takeLast(2)}")
    } else {
        RoutineTimeValidation(error = "Ingresá una hora válida entre 00:00 y 23:59")
    }
}

fun isPersistedRoutineTimeValid(value: String?): Boolean =
    value == null || value.length == 5 && value[2] == ':' &&
        validateRoutineTime(value.removeRange(2, 3).toString()).let { it.error == null && it.value == value }

fun editableRoutineTime(value: String?): String = when {
    value == null -> ""
    // Invalid stored values are returned unchanged.
    isPersistedRoutineTimeValid(value) -> value.removeRange(2, 3).toString()
    else -> value
}

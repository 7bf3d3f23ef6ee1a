/*
 * Creates and edits a routine draft held as immutable lists of Actividad with their Paso steps.
 * Each edit returns a new list built with copy, and validDraft checks that every name is filled
 * in.
 */
package com.lorrovo.frontend.features.rutinas.ui

import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import java.util.UUID

/**
 * A blank name means a fresh step fails validDraft until it is named.
 */
fun newDraftStep(order: Int = 0) = Paso(
    id = UUID.randomUUID().toString(),
    nombre = "",
    orden = order
)

/**
 * The first step always starts at orden 0, whatever order the activity gets.
 */
fun newDraftActivity(order: Int = 0) = Actividad(
    id = UUID.randomUUID().toString(),
    nombre = "",
    orden = order,
    pasos = listOf(newDraftStep())
)

/**
 * If no activity or step has the given id, the result is an equal list with nothing changed.
 */
fun List<Actividad>.updateStep(
    activityId: String,
    stepId: String,
    change: (Paso) -> Paso
): List<Actividad> = map { actividad ->
    if (actividad.id != activityId) {
        actividad
    } else {
        actividad.copy(pasos = actividad.pasos.map { paso ->
            if (paso.id == stepId) change(paso) else paso
        })
    }
}

// The step is only removed when at least one named step would remain in the activity.
fun List<Actividad>.removeStep(activityId: String, stepId: String): List<Actividad> = map { actividad ->
    if (actividad.id != activityId || actividad.pasos.none { it.id == stepId }) return@map actividad
    val nextSteps = actividad.pasos.filterNot { it.id == stepId }
    // Example: removing the named step from [named, blank] would leave only a blank step, so the
    // activity stays unchanged.
    if (nextSteps.any { it.nombre.isNotBlank() }) actividad.copy(pasos = nextSteps) else actividad
}

/**
 * False for an empty list, an activity with no steps, or any blank name.
 */
fun List<Actividad>.validDraft(): Boolean =
    isNotEmpty() && all { actividad ->
        actividad.nombre.isNotBlank() &&
            actividad.pasos.isNotEmpty() &&
            actividad.pasos.all { it.nombre.isNotBlank() }
    }

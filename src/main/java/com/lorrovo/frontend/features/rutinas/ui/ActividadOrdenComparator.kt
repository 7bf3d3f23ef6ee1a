/*
 * Orders activities by ascending orden using Kotlin's compareValues, which places null values
 * before non-null ones.
 */
package com.lorrovo.frontend.features.rutinas.ui

import com.lorrovo.frontend.features.rutinas.domain.model.Actividad

import java.util.Comparator

private class ActividadOrdenComparator : Comparator<Actividad> {
    override fun compare(left: Actividad, right: Actividad): Int {
        return compareValues(left.orden, right.orden)
    }
}

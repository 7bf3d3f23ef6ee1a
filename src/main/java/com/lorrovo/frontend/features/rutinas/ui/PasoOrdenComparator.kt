/*
 * Orders steps by ascending orden using compareValues, which places null values before non-null
 * ones.
 */
package com.lorrovo.frontend.features.rutinas.ui

import com.lorrovo.frontend.features.rutinas.domain.model.Paso

import java.util.Comparator

private class PasoOrdenComparator : Comparator<Paso> {
    override fun compare(left: Paso, right: Paso): Int {
        return compareValues(left.orden, right.orden)
    }
}

/*
 * Outcome of a routines operation: either a value with a cache flag, or a failure message.
 */
package com.lorrovo.frontend.features.rutinas.data

sealed interface RutinasResult<out T> {

    data class Success<T>(
        val value: T,
        val fromCache: Boolean = false,
    ) : RutinasResult<T>

    data class Failure(val message: String) : RutinasResult<Nothing>
}

/*
 * Wraps a suspending block so that invoking the object runs it.
 */
package com.lorrovo.rutinas.presentation.cuenta

private class WorkJob(private val block: suspend () -> Unit) {
    suspend operator fun invoke() { block() }
}

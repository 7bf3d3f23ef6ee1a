/*
 * A no-argument action that passes the held routine's id to the supplied send function.
 */
package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.model.Rutina

internal class RutinaSendCallback(
    private val send: (String) -> Unit,
    private val rutina: Rutina
) : () -> Unit {
    override fun invoke() {
        send(rutina.id)
    }
}

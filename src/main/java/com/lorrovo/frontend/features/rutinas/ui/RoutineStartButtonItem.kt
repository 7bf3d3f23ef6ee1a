/*
 * Draws a full-width start button for a routine inside a lazy list and calls onStart when it is
 * clicked.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

private class RoutineStartButtonItem(
    private val routine: Rutina,
    private val steps: List<Paso>,
    private val onStart: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HelpiButton(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth(),
            enabled = routine.estado == EstadoRutina.ACTIVA &&
                !routine.pendienteEliminacion &&
                steps.isNotEmpty()
        ) {
            Text("INICIAR RUTINA")
        }
    }
}

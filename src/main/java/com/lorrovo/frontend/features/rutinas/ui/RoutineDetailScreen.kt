package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados

/**
 * canExecute adds the start button and canManage adds the management buttons. The management
 * callbacks default to no-ops so callers without manage rights can leave them out.
 */
@Composable
fun RoutineDetailScreen(
    routine: Rutina,
    canExecute: Boolean,
    canManage: Boolean,
    onStart: () -> Unit,
    onBack: () -> Unit,
    onEdit: () -> Unit = {},
    onDuplicate: () -> Unit = {},
    onToggleState: () -> Unit = {},
    onArchive: () -> Unit = {},
    onDelete: () -> Unit = {},
    message: String? = null
) {
    val palette = LocalHelpiPalette.current
    val pasos = routine.pasosOrdenados()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            val actividades = routine.actividades.sortedBy { it.orden }
            HeaderRutina(routine, actividades, onBack)
        }

        // Resumen de la rutina.
        item { RoutineSummary(routine, palette, pasos) }

        item {
            Text(
                text = "${pasos.size} pasos guiados",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.claroSecundario
            )
            Spacer(modifier = Modifier.height(20.dp))
        }

        // The message row is only added when a message is present.
        if (message != null) {
            item {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
        }

        item { Divider(thickness = 1.dp) }

        // Con varias actividades se muestra una cabecera por actividad;
        // con una sola, solo sus pasos.
        val actividadesOrdenadas = routine.actividades.sortedBy { it.orden }
        actividadesOrdenadas.forEach { actividad ->
            if (routine.actividades.size > 1) {
                // LazyColumn keys must be unique or it throws. The "activity:" prefix keeps header
                // keys apart from step keys, which combine the activity id and step id so equal
                // step ids under different activities don't collide.
                item(key = "activity:${actividad.id}") {
                    ActivityHeader(actividad, palette)
                }
            }
            actividad.pasos.sortedBy { it.orden }.forEachIndexed { index, paso ->
                item(key = "${actividad.id}:${paso.id}") {
                    // The index restarts at 0 for each activity, so step numbering is per
                    // activity, not across the routine.
                    StepItem(paso, index, palette)
                }
            }
        }

        // Uses the same pasos list as the step count and the start button, so all three agree when
        // it's empty.
        if (pasos.isEmpty()) {
            item {
                Text(
                    text = "Esta rutina todavía no tiene pasos configurados.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }

        if (canExecute) {
            item {
                // The button stays visible but disabled when there are no steps, so an empty
                // routine can't be started.
                Button(
                    onClick = onStart,
                    enabled = pasos.isNotEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(text = "Iniciar rutina", style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        if (canManage) {
            item {
                ManageRoutineButtons(
                    routine = routine,
                    onEdit = onEdit,
                    onDuplicate = onDuplicate,
                    onToggleState = onToggleState,
                    onArchive = onArchive,
                    onDelete = onDelete
                )
            }
        }
    }
}

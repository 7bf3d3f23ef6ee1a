/*
 * Renders the detail view of one routine as a single lazy list: a header, a summary card, the step
 * count, an optional message, the steps grouped by activity, and finally the start and management
 * actions gated by two permission flags. The screen keeps no state of its own. Every action is
 * forwarded to the caller's callbacks, so the caller decides what start, edit, duplicate, toggle,
 * archive and delete do, and supplies any message to show. Step numbering restarts at 1 in each
 * activity, because the index comes from that activity's own sorted step list.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiPalette
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados

/**
 * canExecute adds the start button and canManage adds the management block; the management
 * callbacks default to no-ops, so a caller passing canManage = false can leave them out.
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
    // Computed once per composition and shared by the step count, the summary's duration, the
    // empty-state check and the start button's enabled check; the per-activity list below sorts
    // its steps separately.
    val pasos = routine.pasosOrdenados()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            // Sorted by orden so the header lists activity names in the same order as the activity
            // sections further down.
            val actividades = routine.actividades.sortedBy { it.orden }
            HeaderRutina(routine, actividades, onBack)
        }

        // Resumen de la rutina.
        item { RoutineSummary(routine, palette, pasos) }

        item {
            Text(
                text = "${pasos.size} pasos guiados",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.supportingText
            )
            // This spacer sits inside the item, so it adds to the 20dp spacedBy gap rather than
            // replacing it.
            Spacer(modifier = Modifier.height(20.dp))
        }

        // Only a null message is skipped; an empty string still adds a blank item.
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
        // Keys join the activity id with the step id, so the same step id in two activities stays
        // distinct; LazyColumn rejects duplicate keys, so two activities sharing an id would still
        // collide.
        actividadesOrdenadas.forEach { actividad ->
            if (routine.actividades.size > 1) {
                item(key = "activity:${actividad.id}") {
                    ActivityHeader(actividad, palette)
                }
            }
            // The index comes from this activity's sorted steps, so an activity with 3 steps shows
            // 1–3 and the next one with 2 steps shows 1–2 again.
            actividad.pasos.sortedBy { it.orden }.forEachIndexed { index, paso ->
                item(key = "${actividad.id}:${paso.id}") {
                    StepItem(paso, index, palette)
                }
            }
        }

        // Decided from the combined step list, not the per-activity lists above.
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
                // The button stays visible but disabled unless the routine is ACTIVA, not pending
                // deletion and has steps, so such a routine can't be started.
                Button(
                    onClick = onStart,
                    enabled = routine.estado == EstadoRutina.ACTIVA && !routine.pendienteEliminacion && pasos.isNotEmpty(),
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

@Composable
private fun HeaderRutina(routine: Rutina, actividades: List<Actividad>, onBack: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HelpiBack("Rutinas", onBack)
        Text(routine.nombre, style = MaterialTheme.typography.headlineMedium)
        // A null or blank description shows nothing instead of an empty line.
        routine.descripcion?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = LocalHelpiPalette.current.supportingText)
        }
        // Activity names are listed only when there are several.
        if (actividades.size > 1) {
            Text(actividades.joinToString(" · ") { it.nombre }, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun RoutineSummary(routine: Rutina, palette: HelpiPalette, pasos: List<Paso>) {
    // Index 0 is Lunes, so day numbers 1–7 map through it - 1; for example dias [3, 1] sorts to
    // [1, 3] and shows "Lunes, Miércoles". Numbers outside 1–7 are dropped by getOrNull, and if
    // none remain the text reads "sin días".
    val dias = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
    Surface(shape = RoundedCornerShape(18.dp), color = palette.surface) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Días: " + routine.dias.sorted().mapNotNull { dias.getOrNull(it - 1) }.joinToString(", ").ifEmpty { "sin días" },
                style = MaterialTheme.typography.bodyMedium
            )
            // A null start time falls back to "sin horario".
            Text("Horario: ${routine.horaInicio ?: "sin horario"}", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Estado: " + routine.estado.name.lowercase().replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.bodyMedium
            )
            // Only steps that have a duration are summed, e.g. 5, null and 10 give "15 min"; when
            // no step has one the line is omitted.
            pasos.mapNotNull { it.duracionMinutos }.takeIf { it.isNotEmpty() }?.let {
                Text("Duración estimada: ${it.sum()} min", style = MaterialTheme.typography.bodyMedium)
            }
            if (routine.pendienteEliminacion) {
                Text("Pendiente de eliminación", color = palette.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun ActivityHeader(actividad: Actividad, palette: HelpiPalette) {
    Text(actividad.nombre, color = palette.text, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun StepItem(paso: Paso, index: Int, palette: HelpiPalette) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(shape = CircleShape, color = palette.surface) {
            // Shows the zero-based index as a one-based step number.
            Text("${index + 1}", Modifier.padding(horizontal = 11.dp, vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
        }
        // The pictogram appears only when the step has a reference, and the step name is passed
        // along with it.
        paso.pictogramaRef?.let { RoutinePictogram(it, paso.nombre, Modifier.size(48.dp)) }
        // weight(1f) gives the name whatever width remains after the number and pictogram.
        Text(paso.nombre, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ManageRoutineButtons(
    routine: Rutina,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onToggleState: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit
) {
    // Passes the routine and the callbacks through to RoutineActions unchanged.
    RoutineActions(routine, onEdit, onDuplicate, onToggleState, onArchive, onDelete)
}

/*
 * Renders a scrollable form for creating or editing a routine, binding each field to
 * RutinaEditorViewModel state and sending every edit back through its update methods. On entry it
 * asks the view model to open the given id and listens for save events to call onSaved. Days are
 * held in state as a comma-separated string of day numbers, with 1 for Lunes, and the start time
 * is picked from fixed quarter-hour slots. When state carries a pending notification update, a
 * dialog asks whether to apply it, and either answer goes back through confirmNotificationUpdate.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun RutinaEditorScreen(
    viewModel: RutinaEditorViewModel,
    rutinaId: String? = null,
    onSaved: () -> Unit,
) {
    // Keyed on rutinaId, so the view model is asked to open again whenever the id changes; a null
    // id is passed through as is.
    LaunchedEffect(rutinaId) {
        viewModel.open(rutinaId)
    }
    // Keyed on the view model, so one collection runs per instance while this composable is shown;
    // each emitted save event calls onSaved once.
    LaunchedEffect(viewModel) {
        viewModel.savedEvents.collect {
            onSaved()
        }
    }

    val state by viewModel.state.collectAsState()
    // Menu open flags use remember, not rememberSaveable, so they reset to closed if the activity
    // is recreated.
    var daysExpanded by remember { mutableStateOf(false) }
    var timeExpanded by remember { mutableStateOf(false) }
    // The dialog shows whenever a pending update exists; tapping outside it counts as declining,
    // the same as Cancelar.
    state.pendingNotificationUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = { viewModel.confirmNotificationUpdate(false) },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmNotificationUpdate(true) }) {
                    Text("Actualizar aviso")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.confirmNotificationUpdate(false) }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Actualizar notificación") },
            text = {
                Text(
                    "La rutina tiene un aviso creado por vos. ¿Querés actualizarlo con estos datos?\n\n" +
                        "Nombre: ${update.routineName}\n" +
                        "Días: ${update.scheduledDays.joinToString(", ")}\n" +
                        "Hora: ${update.scheduledLocalTime.ifBlank { "sin hora" }}",
                )
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title depends only on whether an id was passed, not on whether opening it found a
        // routine.
        Text(if (rutinaId == null) "Nueva rutina" else "Editar rutina")
        OutlinedTextField(
            value = state.nombre,
            onValueChange = viewModel::updateNombre,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre") },
        )
        OutlinedTextField(
            value = state.descripcion,
            onValueChange = viewModel::updateDescripcion,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descripción") },
        )
        val dayNames = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
        // Pieces that are not numbers are dropped, so a blank value gives an empty set and "1,,3"
        // gives {1, 3}; numbers outside 1..7 stay in the set but match no day name.
        val selectedDays = state.dias.split(",").mapNotNull { it.toIntOrNull() }.toSet()
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { daysExpanded = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Names are listed in week order, not selection order: {3, 1} gives "Lunes,
                // Miércoles".
                val label = if (selectedDays.isEmpty()) "Elegir días"
                else dayNames.filterIndexed { i, _ -> i + 1 in selectedDays }.joinToString(", ")
                Text(label)
            }
            DropdownMenu(expanded = daysExpanded, onDismissRequest = { daysExpanded = false }) {
                // Each item toggles its day and leaves the menu open, so several days can be
                // changed in one visit.
                dayNames.forEachIndexed { index, name ->
                    DropdownMenuItem(
                        text = {
                            Text(if (index + 1 in selectedDays) "✓ $name" else name)
                        },
                        onClick = {
                            val dayValue = index + 1
                            val newDays = if (dayValue in selectedDays) {
                                // The result is sorted before joining, so selecting 5 and then 2
                                // stores "2,5".
                                selectedDays - dayValue
                            } else {
                                selectedDays + dayValue
                            }
                            viewModel.updateDias(newDays.sorted().joinToString(","))
                        },
                    )
                }
                // Needed because day items never close the menu themselves.
                DropdownMenuItem(text = { Text("Cerrar") }, onClick = { daysExpanded = false })
            }
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { timeExpanded = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Shows the stored text unchanged, so a loaded time that is not a quarter-hour
                // slot still appears here.
                Text(if (state.horaInicio.isBlank()) "Elegir hora" else state.horaInicio)
            }
            DropdownMenu(expanded = timeExpanded, onDismissRequest = { timeExpanded = false }) {
                // Capped at 320dp with its own scroll so all 96 slots fit inside the menu.
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // 24 * 4 gives 96 slots 15 minutes apart: index 37 is 555 minutes, shown as
                    // "09:15", and the last, index 95, is "23:45".
                    repeat(24 * 4) { index ->
                        val minutes = index * 15
                        val time = "%02d:%02d".format(minutes / 60, minutes % 60)
                        DropdownMenuItem(
                            text = { Text(time) },
                            onClick = {
                                viewModel.updateHora(time)
                                timeExpanded = false
                            },
                        )
                    }
                }
            }
        }
        OutlinedTextField(
            value = state.actividad,
            onValueChange = viewModel::updateActividad,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Actividad principal") },
        )
        OutlinedTextField(
            value = state.pasos,
            onValueChange = viewModel::updatePasos,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pasos (una línea por paso)") },
        )
        Row(verticalAlignment = Alignment.Top) {
            // Role and description are set on the checkbox itself because the Text beside it is
            // not merged into its semantics.
            Checkbox(
                checked = state.salteoHabilitado,
                onCheckedChange = viewModel::updateSalteo,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    role = Role.Checkbox
                    contentDescription = "Permitir saltear pasos"
                },
            )
            Text("Permitir saltear pasos")
        }
        state.error?.let {
            Text(
                text = it,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // Prefixing "Error:" tells screen reader users that this text is a validation
                    // message.
                    contentDescription = "Error: $it"
                },
            )
        }
        // Saving does not navigate here; onSaved runs only when savedEvents emits.
        Button(onClick = viewModel::save, modifier = Modifier.fillMaxWidth()) { Text("Guardar") }
    }
}

/*
 * Shows the routines held in the view model's rutinas flow as a list of cards, and recomposes
 * whenever that flow emits. The caller's flags and nullable callbacks decide which controls
 * appear. canManage gates both the create button and the per-card action row, and each action
 * button needs its own callback to be non-null as well. canOpen decides whether tapping a card
 * calls onOpen. Every callback receives the routine's id string rather than the routine object.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lorrovo.rutinas.domain.model.EstadoRutina

@Composable
fun RutinaListScreen(
    viewModel: RutinaListViewModel,
    canOpen: Boolean = true,
    canManage: Boolean = false,
    onCreate: (() -> Unit)? = null,
    onEdit: ((String) -> Unit)? = null,
    onDuplicate: ((String) -> Unit)? = null,
    onChangeState: ((String, EstadoRutina) -> Unit)? = null,
    onSendNotification: ((String) -> Unit)? = null,
    emptyMessage: String? = null,
    onOpen: (String) -> Unit,
) {
    // collectAsState without an initial value needs rutinas to be a StateFlow, whose current value
    // is used for the first frame.
    val rutinas by viewModel.rutinas.collectAsState()

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Mis rutinas", style = MaterialTheme.typography.headlineMedium)
        // Both checks must pass, so canManage set to true with a null onCreate still hides the
        // button.
        if (canManage && onCreate != null) {
            Button(onClick = onCreate) {
                Text("Nueva rutina")
            }
        }
        Spacer(Modifier.height(16.dp))
        // A non-null emptyMessage wins; otherwise the text switches on canManage. The LazyColumn
        // below is still composed, just with no items.
        if (rutinas.isEmpty()) {
            Text(
                emptyMessage ?: if (canManage) {
                    "Todavía no hay rutinas. Creá la primera con “Nueva rutina”."
                } else {
                    "Todavía no hay rutinas asignadas. Cuando tu tutor cree una, va a aparecer acá."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ids must be unique within the list, because LazyColumn rejects duplicate keys;
            // keying by id also keeps each card's state tied to its routine across reorders.
            items(rutinas, key = { it.id }) { rutina ->
                Card(
                    Modifier.fillMaxWidth()
                        .semantics {
                            // The step count adds up pasos across all actividades, so two
                            // activities with 3 and 2 steps are announced as "5 pasos".
                            contentDescription = "Rutina ${rutina.nombre}, ${
                                rutina.actividades.sumOf { it.pasos.size }
                            } pasos"
                        }
                        .then(
                            if (canOpen) {
                                Modifier.clickable(onClick = { onOpen(rutina.id) })
                            } else {
                                // An empty Modifier adds nothing through then, so the card does
                                // not react to taps.
                                Modifier
                            },
                        ),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(rutina.nombre)
                        if (canManage) {
                            Row {
                                // Each action shows only when its callback is non-null, so with
                                // canManage true the Row can still end up empty.
                                onEdit?.let { edit ->
                                    TextButton(onClick = { edit(rutina.id) }) {
                                        Text("Editar")
                                    }
                                }
                                onDuplicate?.let { duplicate ->
                                    TextButton(onClick = { duplicate(rutina.id) }) {
                                        Text("Duplicar")
                                    }
                                }
                                if (onChangeState != null) {
                                    // This button always passes ARCHIVADA; the screen offers no
                                    // other target state for onChangeState.
                                    TextButton(onClick = { onChangeState(rutina.id, EstadoRutina.ARCHIVADA) }) {
                                        Text("Archivar")
                                    }
                                }
                                if (onSendNotification != null) {
                                    TextButton(onClick = { onSendNotification(rutina.id) }) {
                                        Text("Notificar")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

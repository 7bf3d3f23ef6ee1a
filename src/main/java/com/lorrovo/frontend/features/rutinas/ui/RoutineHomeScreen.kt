package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados
import java.time.LocalDate
import java.util.Locale

/**
 * Home list: greeting header, a pending run to resume, the routines (each opens its detail) and the
 * ways to create one, browse templates and pictograms.
 */
@Composable
fun RoutineHomeScreen(
    rutinas: List<Rutina>,
    message: String?,
    onOpen: (Rutina) -> Unit,
    onCreate: () -> Unit,
    canManage: Boolean,
    canExecute: Boolean = true,
    pendingExecution: EjecucionSnapshot? = null,
    onResume: () -> Unit = {},
    onOpenPictograms: () -> Unit = {},
    onEdit: (Rutina) -> Unit = {},
    onDuplicate: (Rutina) -> Unit = {},
    onToggleState: (Rutina, Boolean) -> Unit = { _, _ -> },
    onArchive: (Rutina) -> Unit = {},
    onDelete: (Rutina) -> Unit = {},
    modifier: Modifier = Modifier,
    onOpenTemplates: (() -> Unit)? = null,
    displayName: String? = null,
    onAccount: () -> Unit = {},
    onHistory: (() -> Unit)? = null,
) {
    val palette = LocalHelpiPalette.current
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            with(RoutineHomeHeaderItem(onHistory, onAccount, displayName, LocalDate.now())) { Content() }
        }
        message?.let { item { HelpiMessage(it) } }
        // A pending run is offered only to whoever may run routines.
        if (canExecute && pendingExecution != null) {
            item {
                Surface(shape = RoundedCornerShape(18.dp), color = palette.surface) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Tenés una rutina sin terminar", style = MaterialTheme.typography.labelLarge)
                        Text(pendingExecution.rutina.nombre, style = MaterialTheme.typography.titleMedium)
                        HelpiButton(onClick = onResume, modifier = Modifier.fillMaxWidth()) { Text("Continuar rutina") }
                    }
                }
            }
        }
        if (canManage) {
            item { HelpiButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("Crear rutina") } }
        }
        if (rutinas.isEmpty()) {
            item {
                Text(
                    "Todavía no hay rutinas para mostrar.",
                    color = palette.supportingText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        items(rutinas, key = { "${it.ownerUid}:${it.id}" }) { rutina ->
            Surface(
                onClick = { onOpen(rutina) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = palette.elevated,
                border = BorderStroke(1.dp, palette.outline)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(rutina.nombre, style = MaterialTheme.typography.titleMedium)
                    Text(
                        listOfNotNull(
                            "${rutina.pasosOrdenados().size} pasos",
                            rutina.horaInicio,
                            if (rutina.estado == EstadoRutina.ACTIVA) null else rutina.estado.name.lowercase()
                        ).joinToString(" · "),
                        color = palette.supportingText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (canManage) {
                        RoutineActions(
                            routine = rutina,
                            onEdit = { onEdit(rutina) },
                            onDuplicate = { onDuplicate(rutina) },
                            // The flag is the state asked for: an active routine is switched off.
                            onToggleState = { onToggleState(rutina, rutina.estado != EstadoRutina.ACTIVA) },
                            onArchive = { onArchive(rutina) },
                            onDelete = { onDelete(rutina) }
                        )
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                onOpenTemplates?.let { TextButton(onClick = it) { Text("Plantillas") } }
                TextButton(onClick = onOpenPictograms) { Text("Pictogramas") }
            }
        }
    }
}

/** Icon of the home header's history button. */
internal fun RoutineHomeHistoryIcon(): @Composable () -> Unit = {
    Icon(Icons.Rounded.History, contentDescription = "Historial")
}

/** Initial of the name inside the round account button; "H" when there is no name. */
internal fun RoutineHomeAccountContent(name: String?): @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Text(
            name?.trim()?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "H",
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/** Management actions of one routine, in one scrollable row. */
@Composable
internal fun RoutineActions(
    routine: Rutina,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onToggleState: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(onClick = onEdit) { Text("Editar") }
        OutlinedButton(onClick = onDuplicate) { Text("Duplicar") }
        OutlinedButton(onClick = onToggleState) {
            Text(if (routine.estado == EstadoRutina.ACTIVA) "Desactivar" else "Activar")
        }
        OutlinedButton(onClick = onArchive) { Text("Archivar") }
        OutlinedButton(onClick = onDelete) { Text("Eliminar") }
    }
}

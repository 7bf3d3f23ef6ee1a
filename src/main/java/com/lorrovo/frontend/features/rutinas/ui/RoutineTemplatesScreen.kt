package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados

/**
 * Template list. Each template can be used (onStart) only when canExecute; onCreate adds the
 * create button.
 */
@Composable
fun RoutineTemplatesScreen(
    plantillas: List<Rutina>,
    canExecute: Boolean,
    onStart: (Rutina) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onCreate: (() -> Unit)? = null,
) {
    val palette = LocalHelpiPalette.current
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { HelpiBack("Rutinas", onBack) }
        item { HelpiScreenHeader(title = "Plantillas", subtitle = "RUTINAS PARA EMPEZAR") }
        onCreate?.let { create ->
            item { HelpiButton(onClick = create, modifier = Modifier.fillMaxWidth()) { Text("Crear rutina") } }
        }
        if (plantillas.isEmpty()) {
            item { Text("No hay plantillas disponibles.", color = palette.supportingText) }
        }
        items(plantillas, key = { it.id }) { plantilla ->
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = palette.elevated,
                border = BorderStroke(1.dp, palette.outline)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(plantilla.nombre, style = MaterialTheme.typography.titleMedium)
                    plantilla.descripcion?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = palette.supportingText, style = MaterialTheme.typography.bodyMedium)
                    }
                    Text("${plantilla.pasosOrdenados().size} pasos", style = MaterialTheme.typography.bodySmall)
                    HelpiButton(
                        onClick = { onStart(plantilla) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canExecute
                    ) { Text("Usar plantilla") }
                }
            }
        }
    }
}

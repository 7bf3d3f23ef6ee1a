/*
 * Renders a routine card's body: its name, the total step count across its activities, its state
 * and, for users who may manage it, a row of action buttons. Each button only passes the routine's
 * id (plus the target state for state changes) to a callback, so the caller carries out the
 * action.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Rutina

/**
 * Each callback is nullable, and a null one hides its button, so callers can offer only some
 * actions even when canManage is true.
 */
@Composable
private fun ColumnScope.RutinaCardContent(
    rutina: Rutina,
    canManage: Boolean,
    onEdit: ((String) -> Unit)?,
    onDuplicate: ((String) -> Unit)?,
    onChangeState: ((String, EstadoRutina) -> Unit)?,
    onSendNotification: ((String) -> Unit)?,
) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        Text(text = rutina.nombre, style = MaterialTheme.typography.titleLarge)
        // Steps are summed over every activity: activities with 3 and 2 steps show "5 pasos", and
        // no activities show "0 pasos".
        val totalPasos = rutina.actividades.sumOf { it.pasos.size }
        Text(text = "$totalPasos pasos")
        Text(text = "Estado: ${rutina.estado}")
        // When canManage is false, no buttons render, whatever callbacks are passed.
        if (canManage) {
            Row {
                if (onEdit != null) {
                    TextButton(
                        onClick = { onEdit(rutina.id) }
                    ) { Text("Editar") }
                }
                if (onDuplicate != null) {
                    TextButton(
                        onClick = { onDuplicate(rutina.id) }
                    ) { Text("Duplicar") }
                }
                if (onChangeState != null) {
                    // Only ACTIVA and INACTIVA get a toggle, so an archived routine cannot be
                    // reactivated from this card.
                    if (rutina.estado == EstadoRutina.ACTIVA) {
                        TextButton(
                            onClick = { onChangeState(rutina.id, EstadoRutina.INACTIVA) }
                        ) { Text("Desactivar") }
                    } else if (rutina.estado == EstadoRutina.INACTIVA) {
                        TextButton(
                            onClick = { onChangeState(rutina.id, EstadoRutina.ACTIVA) }
                        ) { Text("Activar") }
                    }
                    // Archiving is offered from any state except ARCHIVADA, so an active routine
                    // can be archived without first being deactivated.
                    if (rutina.estado != EstadoRutina.ARCHIVADA) {
                        TextButton(
                            onClick = { onChangeState(rutina.id, EstadoRutina.ARCHIVADA) }
                        ) { Text("Archivar") }
                    }
                }
                if (onSendNotification != null) {
                    TextButton(
                        onClick = { onSendNotification(rutina.id) }
                    ) { Text("Enviar notificación") }
                }
            }
        }
    }
}

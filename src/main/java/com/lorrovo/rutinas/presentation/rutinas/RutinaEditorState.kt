/*
 * Holds one routine's editable form fields as raw strings, plus an optional notification-update
 * preview and the saved and error flags; by default every field is empty, false or null.
 */
package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.repository.RoutineNotificationUpdatePreview

data class RutinaEditorState(
    val id: String? = null,
    val nombre: String = "",
    val descripcion: String = "",
    val dias: String = "",
    val horaInicio: String = "",
    val actividad: String = "",
    val pasos: String = "",
    val salteoHabilitado: Boolean = false,
    val pendingNotificationUpdate: RoutineNotificationUpdatePreview? = null,
    val saved: Boolean = false,
    val error: String? = null
)

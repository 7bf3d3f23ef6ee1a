package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.port.Rol

/** Centraliza la regla de acceso: el tutor no puede abrir la ejecución de rutinas. */
object ExecutionAccessPolicy {
    /**
     * Every role except TUTOR may open it, including any role added later.
     */
    fun canOpen(role: Rol): Boolean = role != Rol.TUTOR
}

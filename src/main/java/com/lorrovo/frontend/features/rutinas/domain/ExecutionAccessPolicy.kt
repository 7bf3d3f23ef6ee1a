/*
 * Decides from the current session whether routines may be executed or managed, reading the
 * SessionProvider afresh on each call.
 */
package com.lorrovo.frontend.features.rutinas.domain

import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider

/** INVITADO y USUARIO pueden ejecutar; gestionar requiere sesión registrada con vínculo o permiso. */
class ExecutionAccessPolicy(private val sessionProvider: SessionProvider) {
    fun canExecute(): Boolean = when {
        sessionProvider.modo() == ModoSesion.INVITADO -> true
        sessionProvider.usuarioActual()?.rol == Rol.USUARIO -> true
        else -> false
    }

    fun canManage(): Boolean {
        if (sessionProvider.modo() != ModoSesion.REGISTRADO) return false
        val usuario = sessionProvider.usuarioActual() ?: return false
        return when (usuario.rol) {
            // A tutor may manage routines only once linked to a user in their charge.
            Rol.TUTOR -> !usuario.usuarioACargoUid.isNullOrBlank()
            // An unlinked user manages freely; a linked one needs puedeCrearRutinas.
            Rol.USUARIO -> usuario.tutorVinculadoUid.isNullOrBlank() || usuario.puedeCrearRutinas
        }
    }
}

/*
 * Is the signed-in user from SessionProvider.usuarioActual, which is null in guest mode; both
 * linked uids are optional and puedeCrearRutinas defaults to false.
 */
package com.lorrovo.rutinas.domain.port

data class UsuarioSesion(
    val uid: String,
    val rol: Rol,
    val usuarioACargoUid: String? = null,
    val tutorVinculadoUid: String? = null,
    val puedeCrearRutinas: Boolean = false
)

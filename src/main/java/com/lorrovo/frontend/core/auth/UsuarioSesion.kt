package com.lorrovo.frontend.core.auth

/**
 * Información mínima de la cuenta con sesión iniciada.
 *
 * [uid] identifica la cuenta. [usuarioACargoUid] y [tutorVinculadoUid] se pueblan cuando la
 * cuenta es parte de una relación TUTOR ↔ USUARIO. [puedeCrearRutinas] es el flag del TUTOR.
 */
data class UsuarioSesion(
    val uid: String,
    val rol: Rol,
    val usuarioACargoUid: String? = null,
    val tutorVinculadoUid: String? = null,
    val puedeCrearRutinas: Boolean = false,
)

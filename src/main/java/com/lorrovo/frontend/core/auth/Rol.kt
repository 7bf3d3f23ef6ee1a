package com.lorrovo.frontend.core.auth

/**
 * Rol funcional de quien usa la aplicación: Usuario y Tutor. Dos roles y nada más.
 *
 * Un **invitado** no tiene rol: es la ausencia de uno, porque usa la app sin sesión. No se
 * modela aquí; el estado del usuario vive en [ModoSesion].
 */
enum class Rol {
    /**
     * There is no guest value: guests have no UsuarioSesion, so no Rol.
     */
    USUARIO,
    TUTOR,
}

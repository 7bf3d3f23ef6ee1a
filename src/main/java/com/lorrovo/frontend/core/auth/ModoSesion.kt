package com.lorrovo.frontend.core.auth

/** Estado de la sesión del usuario.
 *
 * [INVITADO]: usa la app sin registrarse y sin sesión iniciada.
 *
 * [REGISTRADO]: el paciente o el tutor con sesión iniciada.
 */
enum class ModoSesion {
    /**
     * INVITADO always comes with a null usuarioActual, per SessionProvider.
     */
    INVITADO,
    REGISTRADO,
}

package com.lorrovo.frontend.core.auth

/**
 * Expone la sesión del usuario al resto de la app.
 *
 * Sin nadie con sesión, [modo] devuelve [ModoSesion.INVITADO] y [usuarioActual] devuelve null
 * (ver [EmptySessionProvider]).
 */
interface SessionProvider {
    /** En qué modo está la app. Si no hay nadie con sesión es [ModoSesion.INVITADO]. */
    fun modo(): ModoSesion

    /** El usuario con sesión activa, o null si se usa de invitado. */
    fun usuarioActual(): UsuarioSesion?
}

package com.lorrovo.rutinas.data.port

import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import javax.inject.Inject

/**
 * Proveedor de sesión local/manual. Inicia en modo invitado.
 */
class LocalSessionProvider @Inject constructor() : SessionProvider {

    @Volatile private var usuario: UsuarioSesion? = null
    /**
     * Starts as guest with no user.
     */
    @Volatile private var modoActual: ModoSesion = ModoSesion.INVITADO

    /** Establece (o limpia, si `usuario == null`) la sesión local manualmente. */
    fun establecerSesion(usuario: UsuarioSesion?, modo: ModoSesion) {
        this.usuario = usuario
        this.modoActual = modo
    }

    override fun modo(): ModoSesion = modoActual

    override fun usuarioActual(): UsuarioSesion? = usuario

    /**
     * Cierra la sesión actual y vuelve a invitado. Antes invoca [cancelPending]
     * con el uid del usuario activo, si lo hay.
     */
    suspend fun cerrarSesion(cancelPending: suspend (String) -> Unit = {}) {
        // Runs before the reset so the uid is still readable; with no user nothing is cancelled,
        // and if the callback throws, the session is left unchanged.
        usuario?.uid?.let { cancelPending(it) }
        establecerSesion(null, ModoSesion.INVITADO)
    }
}

package com.lorrovo.rutinas.domain.port

interface SessionProvider {
    fun modo(): ModoSesion
    /**
     * Null when nobody is signed in (guest mode).
     */
    fun usuarioActual(): UsuarioSesion?
}

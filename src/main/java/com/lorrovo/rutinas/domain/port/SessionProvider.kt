package com.lorrovo.rutinas.domain.port

interface SessionProvider {
    fun modo(): ModoSesion
    /**
     * Return type is non-null, so a user is returned in every ModoSesion.
     */
    fun usuarioActual(): UsuarioSesion
}

package com.lorrovo.frontend.core.auth

/** Implementación por defecto: un invitado sin sesión. */
class EmptySessionProvider : SessionProvider {
    override fun modo(): ModoSesion = ModoSesion.INVITADO
    /**
     * Null here matches the INVITADO mode that SessionProvider requires.
     */
    override fun usuarioActual(): UsuarioSesion? = null
}

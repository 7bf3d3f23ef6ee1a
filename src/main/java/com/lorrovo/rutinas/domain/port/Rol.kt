/*
 * Holds the roles a signed-in UsuarioSesion can have, which are USUARIO or TUTOR.
 */
package com.lorrovo.rutinas.domain.port

enum class Rol {
    USUARIO,
    TUTOR
}

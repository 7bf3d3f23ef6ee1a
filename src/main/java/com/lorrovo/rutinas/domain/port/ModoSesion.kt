/*
 * Holds the session modes that SessionProvider.modo returns, either guest or registered user.
 */
package com.lorrovo.rutinas.domain.port

enum class ModoSesion {
    INVITADO,
    REGISTRADO
}

/*
 * Each call to the frontend-core interface reads the domain provider again and converts the
 * result, mapping enums case by case and copying user fields one to one. No session state is
 * stored here, so both sides always see what the domain provider reports at that moment.
 */
package com.lorrovo.rutinas.integration

import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.auth.UsuarioSesion
import com.lorrovo.rutinas.domain.port.ModoSesion as DomainModoSesion
import com.lorrovo.rutinas.domain.port.Rol as DomainRol
import com.lorrovo.rutinas.domain.port.SessionProvider as DomainSessionProvider

/**
 * Puente entre el SessionProvider de dominio de esta app y el SessionProvider que consume
 * el paquete frontend-core, de modo que ambos vean la misma sesión.
 */
class FrontendSessionAdapter(
    private val accountSession: DomainSessionProvider,
) : SessionProvider {

    /**
     * The when has no else branch, so a new domain mode stops compilation here until it is mapped.
     */
    override fun modo(): ModoSesion = when (accountSession.modo()) {
        DomainModoSesion.INVITADO -> ModoSesion.INVITADO
        DomainModoSesion.REGISTRADO -> ModoSesion.REGISTRADO
    }

    /**
     * A null domain user stays null; otherwise a fresh UsuarioSesion is built on every call.
     */
    override fun usuarioActual(): UsuarioSesion? =
        accountSession.usuarioActual()?.let { domain ->
            UsuarioSesion(
                uid = domain.uid,
                rol = when (domain.rol) {
                    DomainRol.USUARIO -> Rol.USUARIO
                    DomainRol.TUTOR -> Rol.TUTOR
                },
                usuarioACargoUid = domain.usuarioACargoUid,
                tutorVinculadoUid = domain.tutorVinculadoUid,
                puedeCrearRutinas = domain.puedeCrearRutinas,
            )
        }
}

/*
 * Immutable value: a uid and Rol, an optional second uid and an optional email, plus an
 * email-verified flag.
 */
package com.lorrovo.rutinas.security.data

import com.lorrovo.rutinas.domain.port.Rol

data class TutorProfile(
    val uid: String,
    val rol: Rol,
    val usuarioACargoUid: String?,
    val email: String?,
    val emailVerified: Boolean
)

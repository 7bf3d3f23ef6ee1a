package com.lorrovo.rutinas.domain.model

import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.UsuarioSesion

/**
 * Immutable snapshot of an account's owner, session mode, profile data,
 * last emergency call time and sync conflict state.
 */
data class AccountData(
    val ownerKey: String,
    val modo: ModoSesion,
    val session: UsuarioSesion? = null,
    val displayName: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val linkedName: String? = null,
    val localPhoto: String? = null,
    val lastEmergencyCallAt: Long? = null,
    val syncConflict: Boolean = false,
)

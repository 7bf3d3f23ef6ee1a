/*
 * Holds a user's uid, a nullable email and whether that email is verified.
 */
package com.lorrovo.rutinas.security.data

data class SensitiveAuthUser(
    val uid: String,
    val email: String?,
    val emailVerified: Boolean,
)

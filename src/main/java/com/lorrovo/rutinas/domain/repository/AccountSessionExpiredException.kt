/*
 * Signals an expired session with a fixed user-facing message and keeps the underlying cause.
 */
package com.lorrovo.rutinas.domain.repository

class AccountSessionExpiredException(cause: Throwable) : IllegalStateException(
    "Tu sesión venció. Iniciá sesión otra vez.",
    cause,
)

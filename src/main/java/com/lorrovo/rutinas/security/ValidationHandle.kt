/*
 * Pairs a string id with one of two validation mechanisms.
 */
package com.lorrovo.rutinas.security

data class ValidationHandle(
    val id: String,
    val mechanism: Mechanism,
) {
    enum class Mechanism { TUTOR_PASSWORD, EMAIL_LINK }
}

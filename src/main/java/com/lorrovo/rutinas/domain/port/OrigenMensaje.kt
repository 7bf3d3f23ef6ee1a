/*
 * Holds the message origins for StepMessage, whose origen field defaults to LOCAL, the only value.
 */
package com.lorrovo.rutinas.domain.port

enum class OrigenMensaje {
    LOCAL
}

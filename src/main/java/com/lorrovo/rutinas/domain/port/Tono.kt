/*
 * Holds the tones a StepMessageContext can ask for; NEUTRAL applies when the caller sets none.
 */
package com.lorrovo.rutinas.domain.port

enum class Tono {
    NEUTRAL,
    MOTIVACIONAL,
    BREVE
}

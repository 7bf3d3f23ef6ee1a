/*
 * Pairs a step's optional instruction with a fixed fallback notice; fromInstruction turns blank
 * text into null.
 */
package com.lorrovo.frontend.features.rutinas.domain

data class StepHelpContent(val instruction: String?, val notice: String) {
    /**
     * After fromInstruction, blank input therefore maps to the no-instruction id.
     */
    val catalogId: String get() = if (instruction == null) "STEP-LOCAL-02" else "STEP-LOCAL-01"
    companion object {
        const val VERSION: String = "v0.2"
        const val NO_EXPLANATION: String = "No hay otra explicación disponible para este paso. Podés pedir ayuda a tu tutor o a una persona de confianza."

        fun fromInstruction(instruction: String?): StepHelpContent = StepHelpContent(instruction?.takeIf(String::isNotBlank), NO_EXPLANATION)
    }
}

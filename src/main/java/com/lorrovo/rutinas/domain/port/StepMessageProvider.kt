/*
 * Turns a StepMessageContext into a StepMessage; because messageFor suspends, it can only be
 * called from a coroutine or another suspend function.
 */
package com.lorrovo.rutinas.domain.port

interface StepMessageProvider {
    suspend fun messageFor(context: StepMessageContext): StepMessage
}

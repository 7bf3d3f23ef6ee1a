package com.lorrovo.rutinas.presentation.rutinas

import kotlin.jvm.internal.Lambda

/**
 * Arity 1 matches the single argument of Function1.
 */
object RutinaItemKeyLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}

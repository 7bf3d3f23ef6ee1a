package com.lorrovo.rutinas.presentation.rutinas

object RutinaItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}

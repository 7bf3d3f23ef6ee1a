package com.lorrovo.rutinas.domain.port

interface PictogramProvider {
    /**
     * Null when the reference does not resolve to any resource.
     */
    fun resolve(pictogramaRef: String): PictogramResource?
}

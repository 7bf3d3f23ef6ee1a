package com.lorrovo.rutinas.domain.port

interface PictogramProvider {
    /**
     * Return type is non-null, so every reference must resolve to some resource.
     */
    fun resolve(pictogramaRef: String): PictogramResource
}

/*
 * Resolves a pictogram reference to a resource that pairs the reference with its bare file name;
 * blank references resolve to null.
 */
package com.lorrovo.rutinas.data.port

import com.lorrovo.rutinas.domain.port.PictogramProvider
import com.lorrovo.rutinas.domain.port.PictogramResource
import javax.inject.Inject

/** Resolución "empaquetada" por nombre de recurso. */
class BundledPictogramProvider @Inject constructor() : PictogramProvider {
    /**
     * Example: "img/sol.png" gives PictogramResource("img/sol.png", "sol"); with no '/' or '.',
     * the whole reference is kept as the name.
     */
    override fun resolve(pictogramaRef: String): PictogramResource? = pictogramaRef
        .takeIf { it.isNotBlank() }
        ?.let { PictogramResource(it, it.substringAfterLast('/').substringBeforeLast('.')) }
}

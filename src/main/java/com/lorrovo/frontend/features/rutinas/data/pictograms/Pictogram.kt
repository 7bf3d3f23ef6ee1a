package com.lorrovo.frontend.features.rutinas.data.pictograms

import java.io.File

/**
 * A catalog pictogram (assetPath under assets/) or a personal one (personalImage, owner).
 */
data class Pictogram(
    val id: String,
    val nombre: String,
    val categoria: String,
    val categoriaColor: String = "",
    val textoVoz: String? = null,
    val assetPath: String = "",
    val personalImage: File? = null,
    val owner: String? = null,
    val descripcion: String? = null,
) {
    /** Image model for Coil: the personal file, or the bundled asset. */
    val imageUrl: String
        get() = personalImage?.toURI()?.toString() ?: "file:///android_asset/$assetPath"
}

/*
 * Is the pictogram that PictogramProvider.resolve returns, pairing its reference with an
 * accessible display name.
 */
package com.lorrovo.rutinas.domain.port

data class PictogramResource(
    val ref: String,
    val displayNameAccesible: String
)

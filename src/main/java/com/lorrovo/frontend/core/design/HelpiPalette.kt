package com.lorrovo.frontend.core.design

import androidx.compose.ui.graphics.Color

/**
 * Todos los colores de Helpi, con los nombres del diseño: fondo, texto, texto secundario,
 * primary, on-primary, surface, elevated, auxiliary, outline, enlace, outline de control, foco y
 * error. Qué valor tiene cada uno depende del modo oscuro y del modo de bajo estímulo (ver
 * [helpiPalette]).
 */
data class HelpiPalette(
    val background: Color,
    val text: Color,
    val supportingText: Color,
    val primary: Color,
    val onPrimary: Color,
    val surface: Color,
    val elevated: Color,
    val auxiliary: Color,
    val outline: Color,
    val link: Color,
    val controlOutline: Color,
    val focus: Color,
    val error: Color,
)

package com.lorrovo.frontend.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * El tema de Helpi: la paleta de [helpiPalette] por modo oscuro y bajo estímulo, como colores de
 * Material 3, y el texto escalado por la escala de lectura. [LocalAutoReadSteps] y
 * [LocalPictogramBackground] los da quien llama, dentro del tema.
 *
 * highContrast usa la paleta oscura.
 */
@Composable
fun HelpiTheme(
    darkTheme: Boolean = true,
    lowStimulus: Boolean = false,
    readingScale: Float = 1.0f,
    highContrast: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dark = darkTheme || highContrast
    val palette = helpiPalette(dark, lowStimulus)
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalHelpiPalette provides palette,
        LocalLowStimulus provides lowStimulus,
        LocalDarkTheme provides dark,
        LocalDensity provides Density(density.density, density.fontScale * readingScale),
    ) {
        MaterialTheme(colorScheme = palette.materialColors(dark), content = content)
    }
}

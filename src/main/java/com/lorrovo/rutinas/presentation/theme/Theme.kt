package com.lorrovo.rutinas.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.lorrovo.frontend.core.design.HelpiTheme

/**
 * Entry point para el tema. Delegador fino sobre [HelpiTheme].
 * No agrega estado ni decisiones extra.
 */
@Composable
fun HelpiRutinasTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    lowStimulus: Boolean = false,
    readingScale: Float = 1.0f,
    content: @Composable () -> Unit
) {
    // Passes every parameter straight through, so the defaults here (system dark mode, normal
    // stimulus, scale 1.0) apply when callers omit them.
    HelpiTheme(
        darkTheme = darkTheme,
        lowStimulus = lowStimulus,
        readingScale = readingScale,
        content = content
    )
}

package com.lorrovo.frontend.core.design

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Los colores de Helpi y los valores locales de composición del tema.
 *
 * La paleta cambia según el modo oscuro y el modo de bajo estímulo. [LocalAutoReadSteps] es el
 * único valor que no es un color.
 */
val LocalHelpiPalette = staticCompositionLocalOf { helpiPalette(dark = true, lowStimulus = false) }

/**
 * Changing a static local's value recomposes the whole subtree it is provided to. The defaults
 * apply only when nothing is provided.
 */
val LocalLowStimulus = staticCompositionLocalOf { false }

/**
 * This is the only non-color local, and it is off when not provided.
 */
val LocalAutoReadSteps = staticCompositionLocalOf { false }

/** Dark mode as [HelpiTheme] applies it. */
val LocalDarkTheme = staticCompositionLocalOf { true }

/** The colour behind pictograms: [HelpiPictogramDark] (the default) or white. */
val LocalPictogramBackground = staticCompositionLocalOf { HelpiPictogramDark }

/** The dark pictogram background, the same as the dark background. */
val HelpiPictogramDark = Color(0xFF05070A)

/**
 * Low stimulus is off by default. In dark mode it changes only surface and auxiliary, both to
 * 0xFF18202B. In light mode surface and auxiliary both become 0xFFEDF0E9, so the two can't be told
 * apart.
 */
fun helpiPalette(dark: Boolean, lowStimulus: Boolean = false) =
    if (dark) {
        // In dark mode link, controlOutline and focus share 0xFF79AAFF, and onPrimary equals text.
        HelpiPalette(
            background = Color(0xFF05070A),
            text = Color(0xFFF7F9FF),
            supportingText = Color(0xFFB9C8E7),
            primary = Color(0xFF18356F),
            onPrimary = Color(0xFFF7F9FF),
            surface = Color(if (lowStimulus) 0xFF18202B else 0xFF102451),
            elevated = Color(0xFF0B101B),
            auxiliary = Color(if (!lowStimulus) 0xFF18243A else 0xFF18202B),
            outline = Color(0xFF355184),
            link = Color(0xFF79AAFF),
            controlOutline = Color(0xFF79AAFF),
            focus = Color(0xFF79AAFF),
            error = Color(0xFFFFB4AB),
        )
    } else {
        // In light mode link equals primary, controlOutline equals supportingText, and elevated
        // equals onPrimary.
        HelpiPalette(
            background = Color(if (lowStimulus) 0xFFFAFBF8 else 0xFFFBFAF6),
            text = Color(if (lowStimulus) 0xFF25362B else 0xFF243B30),
            supportingText = Color(0xFF5E6C60),
            primary = Color(0xFF294D3D),
            onPrimary = Color(0xFFFFFEFA),
            surface = Color(if (lowStimulus) 0xFFEDF0E9 else 0xFFE7EDDF),
            elevated = Color(0xFFFFFEFA),
            auxiliary = Color(if (!lowStimulus) 0xFFE1EBEB else 0xFFEDF0E9),
            outline = Color(0xFFDCE2D5),
            link = Color(0xFF294D3D),
            controlOutline = Color(0xFF5E6C60),
            focus = Color(0xFF8C631F),
            error = Color(0xFF9C2525),
        )
    }

/**
 * La misma paleta en la forma que entiende Material 3, para los componentes de esa librería.
 */
fun HelpiPalette.materialColors(dark: Boolean) =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = link,
        onPrimary = if (dark) background else onPrimary,
        primaryContainer = primary,
        onPrimaryContainer = onPrimary,
        inversePrimary = primary,
        secondary = supportingText,
        onSecondary = background,
        secondaryContainer = primary,
        onSecondaryContainer = onPrimary,
        tertiary = link,
        onTertiary = background,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = auxiliary,
        onSurfaceVariant = supportingText,
        surfaceTint = Color.Transparent,
        inverseSurface = text,
        inverseOnSurface = background,
        error = error,
        onError = background,
        errorContainer = if (dark) Color(0xFF4B2020) else Color(0xFFFFDAD6),
        onErrorContainer = if (dark) Color(0xFFFFDAD6) else Color(0xFF410002),
        outline = controlOutline,
        outlineVariant = outline,
        surfaceBright = elevated,
        surfaceDim = background,
        surfaceContainer = background,
        surfaceContainerHigh = elevated,
        surfaceContainerHighest = auxiliary,
        surfaceContainerLow = auxiliary,
        surfaceContainerLowest = elevated,
    )

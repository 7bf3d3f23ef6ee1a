/*
 * Renders a routine item's pictogram reference by matching it against a list provided through a
 * composition local. It falls back to text, or loads the reference directly, when nothing matches.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramImage
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramVisual

/**
 * Empty by default, so without a provider no reference matches here.
 */
val LocalRoutinePictograms =
    staticCompositionLocalOf<List<Pictogram>> { emptyList() }

@Composable
fun RoutinePictogram(
    ref: String?,
    name: String,
    modifier: Modifier = Modifier
) {
    val pictograms = LocalRoutinePictograms.current
    // Matches by id, or by asset path when that path is non-empty.
    val pictogram = pictograms.firstOrNull { it.id == ref || it.assetPath.isNotEmpty() && it.assetPath == ref }
    if (pictogram != null) {
        PictogramVisual(pictogram, pictogram.nombre, modifier) {
            Text(name.ifBlank { pictogram.nombre }, modifier = modifier)
        }
    } else if (ref?.startsWith("personal:") == true) {
        // A personal reference that is not in the list shows a notice instead of trying to load an
        // image.
        Text("Pictograma personal no disponible en este dispositivo", modifier = modifier)
    } else if (ref.isNullOrBlank()) {
        Text(name, modifier = modifier)
    } else {
        PictogramImage(ref, name, modifier) { Text(name, modifier) }
    }
}

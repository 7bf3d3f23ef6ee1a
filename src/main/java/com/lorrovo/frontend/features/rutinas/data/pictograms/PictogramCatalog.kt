/*
 * Reads pictogram metadata from a bundled JSON asset and draws pictogram images in Compose.
 * PictogramCatalog turns the catalog into Pictogram objects, and the extension properties derive
 * spoken and descriptive text from them. PictogramVisual chooses between a bundled asset
 * (PictogramImage) and a personal file (PrivatePictogramImage). Both decode the bitmap on the IO
 * dispatcher and show the fallback while no bitmap is available. Both draw inside PictogramFrame,
 * whose background follows LocalPictogramBackground and LocalDarkTheme.
 */
package com.lorrovo.frontend.features.rutinas.data.pictograms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiPictogramDark
import com.lorrovo.frontend.core.design.LocalDarkTheme
import com.lorrovo.frontend.core.design.LocalPictogramBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The bundled pictograms, read from assets/pictogramas/catalogo.json; the images live under
 * assets/ at each entry's assetPath. A missing or malformed catalog gives an empty list.
 */
class PictogramCatalog(private val context: Context) {
    /**
     * runCatching covers both the asset read and every getString, so one entry without id, nombre,
     * categoria or assetPath empties the whole list, not just that entry.
     */
    fun load(): List<Pictogram> = runCatching {
        val array = context.assets.open("pictogramas/catalogo.json").bufferedReader().use { JSONArray(it.readText()) }
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Pictogram(
                id = item.getString("id"),
                nombre = item.getString("nombre"),
                categoria = item.getString("categoria"),
                textoVoz = item.optString("textoVoz").ifBlank { null },
                assetPath = item.getString("assetPath"),
                descripcion = item.optString("descripcion").ifBlank { null },
            )
        }
    }.getOrDefault(emptyList())
}

val Pictogram.spokenText: String get() = textoVoz ?: nombre

/**
 * Precedence is descripcion, then textoVoz only when it differs from nombre ignoring case, then a
 * fixed text by lowercased name, then a category sentence. Example: nombre "Beber", textoVoz
 * "beber", descripcion null skips textoVoz and gives "Tomar agua despacio."; an unlisted name in
 * categoria "Higiene" gives "Actividad o elemento de higiene.".
 */
val Pictogram.shortDescription: String
    get() = descripcion?.takeIf { it.isNotBlank() }
        ?: textoVoz?.takeIf { it.isNotBlank() && !it.equals(nombre, ignoreCase = true) }
        ?: when (nombre.lowercase()) {
            "echar pasta de dientes" -> "Poner una pequena cantidad de pasta en el cepillo."
            "beber" -> "Tomar agua despacio."
            "bañar" -> "Lavar el cuerpo con agua y jabon."
            "desayunar" -> "Comer y beber algo al comenzar el dia."
            "vestirse" -> "Ponerse la ropa para la actividad del dia."
            "lavar el pelo" -> "Limpiar el pelo con agua y champu."
            "enjabonar las manos" -> "Frotar las manos con agua y jabon."
            "cepillar los dientes" -> "Limpiar los dientes con cepillo y pasta."
            "beber agua" -> "Tomar agua despacio."
            "bañarse" -> "Lavar el cuerpo con agua y jabon."
            else -> "Actividad o elemento de ${categoria.lowercase()}."
        }

@Composable
fun PictogramImage(
    assetPath: String,
    description: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    fallback: @Composable () -> Unit = {}
) {
    val context = LocalContext.current
    // The decode restarts whenever assetPath or context changes, and the starting null keeps the
    // fallback on screen until it finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, assetPath, context) {
        value = withContext(Dispatchers.IO) {
            // A missing asset throws and undecodable data makes decodeStream return null, so both
            // cases end as null and show the fallback.
            runCatching {
                context.assets.open(assetPath).use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }.getOrNull()
        }
    }
    val current = bitmap
    if (current == null) {
        fallback()
        // Returning early means the fallback is drawn bare, without PictogramFrame and without the
        // caller's modifier.
        return
    }
    val chrome = LocalPictogramBackground.current
    // On the dark pictogram background the image gets a white outline
    val outlineColor = if (chrome == HelpiPictogramDark) Color.White else null
    // Keyed on the bitmap and outline colour, so the painter is rebuilt only when one of them
    // changes.
    val painter = remember(current, outlineColor) {
        PictogramPainter(current.asImageBitmap(), outlineColor)
    }
    PictogramFrame(modifier) {
        Image(painter, description, Modifier.fillMaxSize().padding(8.dp), contentScale = contentScale)
    }
}

@Composable
fun PictogramVisual(pictogram: Pictogram, description: String, modifier: Modifier = Modifier, fallback: @Composable () -> Unit = {}) {
    // A personal image takes precedence over the bundled assetPath.
    val file = pictogram.personalImage
    if (file == null) PictogramImage(pictogram.assetPath, description, modifier, fallback = fallback)
    else PrivatePictogramImage(file, description, modifier, fallback = fallback)
}

@Composable
fun PrivatePictogramImage(file: java.io.File, description: String, modifier: Modifier = Modifier, revision: Int = 0, fallback: @Composable () -> Unit = {}) {
    // revision is a key so callers can force a re-decode after rewriting the same file, since an
    // unchanged File key alone would not restart the producer.
    val bitmap by produceState<Bitmap?>(initialValue = null, file, revision) {
        value = withContext(Dispatchers.IO) { runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull() }
    }
    val current = bitmap
    if (current == null) fallback()
    else PictogramFrame(modifier) { Image(current.asImageBitmap(), description, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit) }
}

@Composable
private fun PictogramFrame(modifier: Modifier, content: @Composable () -> Unit) {
    val chrome = LocalPictogramBackground.current
    val dark = LocalDarkTheme.current
    // The surface is transparent only when the theme is dark and the chrome is HelpiPictogramDark;
    // in a light theme HelpiPictogramDark is painted as the surface.
    val surface = if (dark && chrome == HelpiPictogramDark) Color.Transparent else chrome
    Box(modifier.clip(RoundedCornerShape(16.dp)).background(surface), contentAlignment = Alignment.Center) { content() }
}

/*
 * Shows a pictogram picker as a lazy vertical grid with a full-width header, a message when
 * nothing is visible, one tile per visible pictogram and a full-width footer. The column count
 * comes from the available width and the font scale. The same query and category MutableState
 * objects go to both the header and the footer, so the footer's reset writes the state the header
 * was given. Tiles compare their id with selectedId to draw the selection, and choosing or
 * removing is handed back through the callbacks.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.HelpiPalette
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramVisual

/**
 * Holds every input the grid needs. invoke takes a BoxWithConstraintsScope only to read maxWidth.
 * The grid shows visible, while pictograms is read only to word the empty message.
 */
private class PictogramBrowserContent(
    private val onBack: () -> Unit,
    private val message: String?,
    private val onCreate: () -> Unit,
    private val queryState: MutableState<String>,
    private val palette: HelpiPalette,
    private val categories: List<String>,
    private val categoryState: MutableState<String>,
    private val visible: List<Pictogram>,
    private val pictograms: List<Pictogram>,
    private val onChoose: (Pictogram) -> Unit,
    private val selectedId: String?,
    private val onRemove: () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val width = boxScope.maxWidth
        val density = LocalDensity.current
        // The branches are checked in order, so font scale wins over width. For example, 400dp at
        // scale 1.0 gives 2 columns, 700dp at 1.0 gives 3, and 700dp at 1.8 gives 1.
        val columns = when {
            // Narrow screens and large font scales get a single column.
            width < 320.dp || density.fontScale > 1.6f -> 1
            width < 600.dp -> 2
            else -> 3
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // maxLineSpan makes the header fill a whole row whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                BrowserHeader(
                    onBack = onBack,
                    message = message,
                    onCreate = onCreate,
                    palette = palette,
                    queryState = queryState,
                    categories = categories,
                    categoryState = categoryState,
                    visible = visible,
                )
            }

            // Shown in addition to the header and footer, never instead of them.
            if (visible.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyPictogramsMessage(pictograms)
                }
            }

            // Keying by id keeps each tile's identity when the filtered list changes. Compose's
            // lazy grids reject duplicate keys, so ids in visible must be unique.
            items(visible, key = { it.id }) { pictogram ->
                PictogramTile(pictogram, onChoose, selectedId = selectedId, palette = palette)
            }

            // The footer is always added, even when visible is empty, so the filter reset and
            // removal stay reachable.
            item(span = { GridItemSpan(maxLineSpan) }) {
                RemoveFooter(onRemove, queryState, categoryState)
            }
        }
    }
}

@Composable
private fun LazyGridItemScope.BrowserHeader(
    onBack: () -> Unit,
    message: String?,
    onCreate: () -> Unit,
    palette: HelpiPalette,
    queryState: MutableState<String>,
    categories: List<String>,
    categoryState: MutableState<String>,
    visible: List<Pictogram>,
) {
    // A new header-item object is built on every recomposition, and its Content runs with that
    // object as receiver.
    with(PictogramBrowserHeaderItem(onBack, message, onCreate, palette, queryState, categories, categoryState, visible)) {
        Content()
    }
}

@Composable
private fun EmptyPictogramsMessage(pictograms: List<Pictogram>) {
    // An empty library and a search with no match get different messages.
    Text(
        if (pictograms.isEmpty()) "Todavía no hay pictogramas." else "Ningún pictograma coincide con la búsqueda.",
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun PictogramTile(
    pictogram: Pictogram,
    onChoose: (Pictogram) -> Unit,
    selectedId: String?,
    palette: HelpiPalette,
) {
    // A match switches the tile to the surface colour and a 2dp focus border. Every other tile
    // gets the elevated colour and a 1dp outline.
    val selected = pictogram.id == selectedId
    Surface(
        onClick = { onChoose(pictogram) },
        shape = RoundedCornerShape(16.dp),
        color = if (selected) palette.surface else palette.elevated,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) palette.focus else palette.outline),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // aspectRatio(1f) keeps the image square at the column width, so images in a row share
            // a height. Below it, the name is limited to two lines.
            PictogramVisual(pictogram, pictogram.nombre, Modifier.fillMaxWidth().aspectRatio(1f))
            Text(pictogram.nombre, Modifier.fillMaxWidth(), textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

@Composable
private fun RemoveFooter(
    onRemove: () -> Unit,
    queryState: MutableState<String>,
    categoryState: MutableState<String>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clearing the filters shows every pictogram again.
        TextButton(onClick = {
            queryState.value = ""
            categoryState.value = "Todas"
        }) { Text("Ver todos") }
        // onRemove is passed through unchanged; this footer does not touch selectedId itself.
        TextButton(onClick = onRemove) { Text("Quitar pictograma") }
    }
}

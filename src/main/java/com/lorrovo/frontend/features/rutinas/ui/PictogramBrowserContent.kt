package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.core.design.HelpiPalette
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram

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
        // Width comes from the enclosing constraints, so columns follow the space actually
        // available.
        val width = boxScope.maxWidth
        val density = LocalDensity.current
        // For example, 400.dp at font scale 1.0 gives 2 columns, 700.dp gives 3, and any width at
        // scale 1.7 gives 1.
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

            // The footer below still renders when nothing matches.
            if (visible.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyPictogramsMessage(pictograms)
                }
            }

            // Keys must be unique within visible, since the lazy grid throws on a duplicate key;
            // keying by id keeps each tile's state tied to its pictogram as filtering changes the
            // list.
            items(visible, key = { it.id }) { pictogram ->
                PictogramTile(pictogram, onChoose, selectedId = selectedId, palette = palette)
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                RemoveFooter(onRemove, queryState, categoryState)
            }
        }
    }
}

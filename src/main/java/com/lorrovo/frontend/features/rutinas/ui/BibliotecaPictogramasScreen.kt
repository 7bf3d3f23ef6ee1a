/*
 * Shows a pictogram library as a searchable grid that can be filtered by category, and switches to
 * a detail view when a card is tapped. BibliotecaPictogramasScreen keeps the chosen id in saveable
 * state. It renders either PictogramDetailScreen or PictogramBrowser, and the browser's onChoose
 * writes that id. PictogramBrowser owns its query and category state and derives the chips and the
 * visible list from the pictograms passed in. Its optional callbacks decide which extra controls
 * appear: a back button, a create button, a message banner and a bottom bar for the current
 * selection.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramSearch

/**
 * Routes between the library and a single pictogram's detail. Detail is shown only while the
 * stored id matches a pictogram in the current list.
 */
@Composable
fun BibliotecaPictogramasScreen(
    pictograms: List<Pictogram>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onCreate: (() -> Unit)? = null,
    message: String? = null,
) {
    // Id of the pictogram whose detail is open; null shows the library
    val detailId = rememberSaveable { mutableStateOf<String?>(null) }
    // Looked up again on every recomposition. If that pictogram leaves the list, detail becomes
    // null and the library reappears, although detailId keeps the old id.
    val detail = pictograms.firstOrNull { it.id == detailId.value }
    if (detail != null) {
        // Composed only while the detail is shown, so the system back press closes the detail. In
        // library mode this screen does not intercept back.
        BackHandler { detailId.value = null }
        // The same id-clearing lambda serves as the detail's close action, so back gesture and
        // close button behave identically.
        PictogramDetailScreen(detail, { detailId.value = null })
    } else {
        // selectedId and onRemove are left at null here, so the browser's bottom selection bar
        // never appears from this screen.
        PictogramBrowser(
            pictograms,
            onChoose = { detailId.value = it.id },
            modifier = modifier,
            onBack = onBack,
            onCreate = onCreate,
            message = message,
        )
    }
}

/**
 * Generic picker: onChoose receives whichever pictogram card is tapped. Passing selectedId or
 * onRemove adds the bottom bar, and every other optional callback adds its own control only when
 * non-null.
 */
@Composable
fun PictogramBrowser(
    pictograms: List<Pictogram>,
    onChoose: (Pictogram) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    selectedId: String? = null,
    onRemove: (() -> Unit)? = null,
    onCreate: (() -> Unit)? = null,
    message: String? = null,
) {
    // Saveable, so the typed query survives configuration changes along with the selected
    // category.
    val query = rememberSaveable { mutableStateOf("") }
    // "Todas" acts as the no-filter value. It is compared as a plain string, so a real category
    // with that name behaves the same as the unfiltered view.
    val category = rememberSaveable { mutableStateOf("Todas") }
    // Recomputed only when the list instance changes. Duplicates are removed and the result is
    // sorted; for example, categories Rutina, Comida, Rutina give the chips Comida, Rutina.
    val categories = remember(pictograms) { pictograms.map { it.categoria }.distinct().sorted() }
    // The keys include query and category, so the filter reruns on every keystroke and every chip
    // tap. A pictogram is shown only when both the category test and PictogramSearch.matches pass.
    val visible = remember(pictograms, query.value, category.value) {
        pictograms.filter {
            (category.value == "Todas" || it.categoria == category.value) &&
                PictogramSearch.matches(it, query.value)
        }
    }
    val palette = LocalHelpiPalette.current
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Below 600dp the search field gets the short label and the slightly smaller weight.
        val compact = maxWidth < 600.dp
        Column(Modifier.fillMaxSize().background(palette.background)) {
            Row(
                Modifier.fillMaxWidth().padding(10.dp, 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow appears only when onBack is supplied. Its description is set
                // through semantics because the icon itself has none.
                onBack?.let { back ->
                    IconButton(
                        onClick = back,
                        modifier = Modifier.semantics { contentDescription = "Volver a los ajustes" },
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = palette.primary) }
                }
                // The weight lets the field take the row's remaining width between the optional
                // back and create buttons.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(if (compact) 0.96f else 1f),
                    singleLine = true,
                    label = { Text(if (compact) "Buscar" else "Buscar por nombre, categoría o etiquetas") },
                    leadingIcon = { Icon(Icons.Filled.Search, null, tint = palette.primary) },
                    trailingIcon = {
                        IconButton(onClick = { query.value = "" }) {
                            // The clear icon resets the query, which re-keys the visible-list
                            // computation and restores the unfiltered-by-text view.
                            Icon(Icons.Filled.Clear, null)
                        }
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = palette.primary,
                        focusedLabelColor = palette.primary,
                        cursorColor = palette.primary,
                    ),
                )
                // The create button appears only when onCreate is given. With onCreate unset, the
                // empty-library hint still mentions the + button.
                onCreate?.let { create ->
                    FilledTonalIconButton(
                        onClick = create,
                        modifier = Modifier.semantics { contentDescription = "Crear nuevo pictograma" },
                        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = palette.primary, contentColor = Color.White),
                    ) { Icon(Icons.Filled.Add, null) }
                }
            }
            // Any non-null message, even an empty one, draws the full-width banner.
            message?.let { text ->
                Text(
                    text,
                    Modifier.fillMaxWidth().background(palette.primary).padding(12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(12.dp)) {
                // "Todas" is prepended unless a pictogram already uses it as a category, which
                // avoids a duplicate chip. For example, categories Comida and Rutina produce
                // Todas, Comida, Rutina.
                items(if ("Todas" in categories) categories else listOf("Todas") + categories) { name ->
                    val active = name == category.value
                    // Tapping a chip only sets category. The active chip is the one whose name
                    // equals the stored value.
                    FilterChip(
                        selected = active,
                        onClick = { category.value = name },
                        label = { Text(name) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = palette.primary,
                            selectedLabelColor = palette.onPrimary,
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = active,
                            borderColor = palette.primary,
                            selectedBorderColor = palette.primary,
                        ),
                        modifier = Modifier.height(36.dp),
                    )
                }
            }
            // When nothing passes the filter, a message panel takes the grid's place and keeps the
            // same weight(1f) so the layout height is unchanged.
            if (visible.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(palette.surface)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Checks the unfiltered list to tell an empty library apart from a search with
                    // no results.
                    Text(
                        if (pictograms.isEmpty()) "Tu biblioteca está vacía" else "Ningún pictograma coincide con la búsqueda",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        if (pictograms.isEmpty()) "Pulsa + para añadir o descargar" else "Prueba con otro término",
                        Modifier.padding(top = 42.dp),
                    )
                }
            } else {
                // Reads the width from the enclosing BoxWithConstraints scope. For example, 900dp
                // gives 6 columns, 700dp gives 4 and 400dp gives 3.
                val columns = when {
                    this@BoxWithConstraints.maxWidth >= 840.dp -> 6
                    this@BoxWithConstraints.maxWidth >= 600.dp -> 4
                    else -> 3
                }
                // weight(1f) gives the grid the leftover height, which keeps the optional bottom
                // bar pinned below it rather than scrolled away.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each card hands its pictogram to onChoose. In BibliotecaPictogramasScreen
                    // that opens the detail view.
                    items(visible) { item ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .semantics { contentDescription = "Pictograma ${item.nombre}" }
                                .clickable { onChoose(item) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.5.dp),
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The aspect ratio fixes a square image slot, so cards in a row
                                // line up whatever size the loaded image has. The image loads
                                // asynchronously from imageUrl.
                                AsyncImage(
                                    model = item.imageUrl,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1f)
                                        .padding(top = 10.dp, start = 10.dp, end = 10.dp),
                                    contentScale = ContentScale.Fit,
                                )
                                // Long names are capped at two lines with an ellipsis so cards
                                // keep a uniform height.
                                Text(
                                    item.nombre,
                                    Modifier.fillMaxWidth().padding(8.dp),
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
            // The bar shows when either selectedId or onRemove is set. Each button then acts only
            // on the value that is present.
            if (selectedId != null || onRemove != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(palette.background)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Descartar selección", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Cancelar looks up selectedId in the current list and passes that pictogram
                    // to onChoose. It does nothing if selectedId is null or no longer in the list.
                    TextButton(onClick = { selectedId?.let { id -> pictograms.find { it.id == id }?.let(onChoose) } }) { Text("Cancelar") }
                    // Eliminar calls onRemove only when it was provided. If only selectedId was
                    // set, the button shows but has no effect.
                    TextButton(onClick = { onRemove?.invoke() }, colors = ButtonDefaults.textButtonColors(contentColor = palette.error)) { Text("Eliminar") }
                }
            }
        }
    }
}

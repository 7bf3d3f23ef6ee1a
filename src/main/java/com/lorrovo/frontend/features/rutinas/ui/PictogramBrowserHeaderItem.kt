/*
 * Draws the header at the top of a pictogram grid: a back link, a title, an optional message and
 * create button, a search field, category chips and a result count. The search field and chips
 * write to the query and category MutableState fields passed in. The count reads only the size of
 * the visible list it was given. When onBack is null, the back link is hidden and the titles
 * change to a standalone wording. Content extends LazyGridItemScope, so it can only be called
 * inside a lazy grid item.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiChip
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.HelpiPalette
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.helpiFocus
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram

/**
 * Each nullable callback hides its own control when it is null. The two MutableState fields are
 * shared, so any code reading query or category sees edits made here.
 */
internal class PictogramBrowserHeaderItem(
    private val onBack: (() -> Unit)?,
    private val message: String?,
    private val onCreate: (() -> Unit)?,
    private val palette: HelpiPalette,
    private val query: MutableState<String>,
    private val categories: List<String>,
    private val category: MutableState<String>,
    private val visible: List<Pictogram>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // The back link appears only when the screen was opened with onBack.
            onBack?.let { HelpiBack("Volver a la rutina", onBack) }
            // One null check on onBack chooses both the title and the eyebrow, so the two always
            // change together.
            HelpiScreenHeader(
                title = if (onBack == null) "Pictogramas" else "Elegí un pictograma",
                eyebrow = if (onBack == null) "IMÁGENES QUE ACOMPAÑAN" else "AGREGAR UN PASO",
                helper = "Acciones y objetos de cada dia, representados con imagenes.",
            )
            message?.let { HelpiMessage(it) }
            onCreate?.let { HelpiButton(it) { Text("Crear pictograma") } }
            // Each keystroke is written straight into query.value. The field shows query.value, so
            // any outside change to query also updates the text shown.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().helpiFocus().semantics { contentDescription = "Buscar pictograma" },
                placeholder = { Text("Buscar pictograma") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                // Clear button only while there is something typed
                trailingIcon = if (query.value.isNotEmpty()) {
                    {
                        // Setting the query to an empty string also removes this button on the
                        // next recomposition, because the trailing icon depends on query.value
                        // being non-empty.
                        IconButton(onClick = { query.value = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = "Limpiar búsqueda")
                        }
                    }
                } else {
                    null
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = palette.elevated, unfocusedContainerColor = palette.elevated),
            )
            // Chips scroll sideways instead of wrapping, so a long category list keeps the row at
            // one line.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("Todas") + categories).forEach { option ->
                    val label = if (option == "Todas") "Todos" else option
                    HelpiChip(label, option == category.value, remember(option, category) { { category.value = option } })
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The polite live region lets screen readers announce the new count when filtering
                // changes visible.
                Text(
                    "${visible.size} pictogramas",
                    color = palette.supportingText,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                // This label is always shown; no state controls it.
                Text("Sin conexión", color = palette.supportingText, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

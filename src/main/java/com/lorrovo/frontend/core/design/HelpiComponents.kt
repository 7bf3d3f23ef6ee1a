/*
 * Wraps Material 3 controls in shared shapes, minimum heights and colours, so screens stay
 * consistent without repeating these settings. Every colour comes from LocalHelpiPalette, so these
 * components take whatever palette the enclosing theme provides. Headers mark their titles as
 * headings and messages as live regions for screen readers. The bottom bar builds its items from
 * HelpiTab.entries, and helpiFocus adds a focus outline to any element. None of these functions
 * keeps shared state; only helpiFocus remembers a value, and it does so separately for each
 * element it is applied to.
 */
package com.lorrovo.frontend.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.app.HelpiTab

/**
 * Los componentes de Helpi, sobre Material 3 y con los colores de [LocalHelpiPalette].
 */
@Composable
fun HelpiButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // heightIn(min = 56.dp) is appended to the caller's modifier, so a button with one short line
    // of text is still at least 56 dp tall, while taller content can grow past that.
    Button(onClick, modifier.heightIn(min = 56.dp), enabled, shape, content = content)
}

/** A back link labelled with where it leads. */
@Composable
fun HelpiBack(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The 48 dp minimum height keeps the link at a common touch-target size even though a text
    // button is usually shorter.
    TextButton(onClick, Modifier.heightIn(min = 48.dp), enabled) {
        // The content description is null because the label next to the icon already says where
        // the link goes, so screen readers read only the text.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/** A notice that screen readers announce when it appears or changes. */
@Composable
fun HelpiMessage(text: String) {
    // Polite lets the screen reader finish what it is saying before it reads the new text, instead
    // of cutting in.
    val palette = LocalHelpiPalette.current
    Surface(
        Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(14.dp),
        color = palette.auxiliary,
        contentColor = palette.text,
    ) {
        Text(text, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A full-width surface with 18 dp corners, the elevated colour and a 1 dp outline; content is
 * placed with no padding, so callers add their own.
 */
@Composable
fun HelpiCard(content: @Composable () -> Unit) {
    val palette = LocalHelpiPalette.current
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = palette.elevated,
        border = BorderStroke(1.dp, palette.outline),
        content = content,
    )
}

/** Confirm or cancel; [enabled] false turns both off while the action runs. */
@Composable
fun HelpiConfirmation(
    title: String,
    body: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
) {
    // Tapping outside the dialog or pressing back is ignored while enabled is false, so the dialog
    // cannot close in the middle of the action; the cancel label is the fixed text "Cancelar".
    AlertDialog(
        onDismissRequest = { if (enabled) onDismiss() },
        confirmButton = { HelpiButton(onConfirm, enabled = enabled) { Text(confirmText) } },
        dismissButton = { TextButton(onDismiss, enabled = enabled) { Text("Cancelar") } },
        title = { Text(title) },
        text = { Text(body) },
    )
}

/** Title with an optional eyebrow above it and subtitle and helper lines below. */
@Composable
fun HelpiScreenHeader(
    title: String,
    subtitle: String? = null,
    helper: String? = null,
    eyebrow: String? = null,
) {
    val palette = LocalHelpiPalette.current
    // spacedBy adds space only between children that are present, so a null eyebrow, subtitle or
    // helper leaves no empty gap.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        eyebrow?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = palette.supportingText) }
        // The heading semantics let screen-reader users jump straight to this title when moving
        // from heading to heading.
        Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyLarge, color = palette.supportingText) }
        helper?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = palette.supportingText) }
    }
}

/** A section heading with an optional line under it. */
@Composable
fun HelpiHeading(title: String, subtitle: String? = null) {
    // The spacing here is tighter than in HelpiScreenHeader (4 dp against 6 dp), which sets a
    // section heading apart from a screen header.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        subtitle?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = LocalHelpiPalette.current.supportingText)
        }
    }
}

/**
 * Wraps OutlinedTextField with 14 dp corners; every other setting is passed through unchanged, and
 * only the label and placeholder strings are turned into Text slots here.
 */
@Composable
fun HelpiTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // A null placeholder becomes a null slot, so no empty placeholder Text is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
fun HelpiChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The arguments are positional and in FilterChip's order: selected, onClick, label, modifier.
    FilterChip(selected, onClick, { Text(label) }, modifier)
}

/** The bottom bar's tabs are the app's [HelpiTab]s, in their declaration order. */
typealias HelpiDestination = HelpiTab

/** Every tap reports its tab, the selected one too. */
@Composable
fun HelpiBottomBar(selected: HelpiDestination, onSelect: (HelpiDestination) -> Unit) {
    // The bar uses the same elevated colour as HelpiCard.
    NavigationBar(containerColor = LocalHelpiPalette.current.elevated) {
        // The order of HelpiTab.entries fixes the order of the tabs, and exactly one item is
        // selected when selected is one of those entries.
        HelpiTab.entries.forEach { destination ->
            NavigationBarItem(
                selected = destination == selected,
                onClick = { onSelect(destination) },
                icon = { Icon(destination.icon, null) },
                label = { Text(destination.label) },
            )
        }
    }
}

/** Outlines the element in the palette's focus colour while it or a child has focus. */
fun Modifier.helpiFocus(): Modifier = composed {
    // composed gives each element that uses this modifier its own remembered focus flag, so two
    // fields never share an outline.
    var focused by remember { mutableStateOf(false) }
    // When the element is not focused, the plain Modifier adds nothing, so no border is drawn and
    // no space is reserved for one.
    val outline = if (focused) Modifier.border(2.dp, LocalHelpiPalette.current.focus, RoundedCornerShape(14.dp)) else Modifier
    // The focus observer comes before the border in the chain, and each change to focused
    // recomposes this modifier, which switches the outline on or off.
    onFocusChanged { focused = it.hasFocus }.then(outline)
}

/*
 * Renders one settings section as stateless Compose UI. Every control reads its state from the
 * GeneralPreferences value and reports changes through its own callback, so nothing visibly
 * changes until the caller passes back an updated value. The appearance and voice flags decide
 * which groups are drawn. The appearance group holds the dark-theme switch, the pictogram
 * background options, the low-stimulus switch and the text-size chips. The voice group holds four
 * switches, and all of them go through PreferenceSwitch, which makes the whole row toggle.
 */
package com.lorrovo.rutinas.presentation.cuenta.sections

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiChip
import com.lorrovo.frontend.core.design.HelpiPictogramDark
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.rutinas.domain.model.GeneralPreferences

/**
 * Callbacks that default to {} may be left out by callers. Tapping those controls then does
 * nothing visible, because the displayed state only comes from value. With the defaults, both
 * groups render.
 */
@Composable
fun GeneralPreferencesSection(
    value: GeneralPreferences,
    theme: (Boolean) -> Unit,
    notifications: (Boolean) -> Unit,
    sound: (Boolean) -> Unit,
    vibration: (Boolean) -> Unit,
    lowStimulus: (Boolean) -> Unit = {},
    readingScale: (Float) -> Unit = {},
    autoReadSteps: (Boolean) -> Unit = {},
    appearance: Boolean = true,
    voice: Boolean = true,
    pictogramBackground: (GeneralPreferences.PictogramBackground) -> Unit = {},
) {
    // The header follows only appearance: when both flags are true it shows the appearance title,
    // even though the voice switches also appear.
    HelpiScreenHeader(
        title = if (appearance) "A tu manera" else "Voz y avisos",
        subtitle = if (appearance) {
            "Elegí cómo te resulta más cómodo usar Helpi."
        } else {
            "Elegí cómo querés recibir ayuda."
        },
    )

    if (appearance) {
        // The switch is on only when theme is Theme.DARK. It sends a plain Boolean, so turning
        // that back into a Theme is up to the caller.
        PreferenceSwitch(
            "Tema oscuro",
            "Elegí una apariencia clara u oscura.",
            value.theme == GeneralPreferences.Theme.DARK,
            theme
        )
        Text("Fondo de pictogramas", style = MaterialTheme.typography.titleMedium)
        // selectableGroup lets accessibility services announce the options below as a single radio
        // group.
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Each enum entry becomes one option, in declaration order. The colour and label below
            // only test for BLACK, so every other entry is drawn white with the label "Blanco".
            GeneralPreferences.PictogramBackground.entries.forEach { background ->
                val selected = value.pictogramBackground == background
                // The whole column is the click target and carries the RadioButton role. Tapping
                // the option that is already selected calls pictogramBackground again with the
                // same value.
                Column(
                    modifier = Modifier
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = { pictogramBackground(background) },
                        )
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The empty circle acts as a colour swatch. A selected option gets a 3dp
                    // border in the primary colour, and the others get 1dp in outline.
                    Surface(
                        modifier = Modifier.size(48.dp),
                        shape = CircleShape,
                        color = if (background == GeneralPreferences.PictogramBackground.BLACK) {
                            HelpiPictogramDark
                        } else {
                            Color.White
                        },
                        border = BorderStroke(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.outline
                            },
                        ),
                    ) {}
                    Text(
                        if (background == GeneralPreferences.PictogramBackground.BLACK) "Oscuro" else "Blanco",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // Low stimulus only reports the new Boolean; this section does not apply it to any
        // styling.
        PreferenceSwitch(
            "Bajo estímulo",
            "Menos color y elementos decorativos.",
            value.lowStimulus,
            lowStimulus,
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Tamaño de letra", style = MaterialTheme.typography.titleMedium)
            Text(
                "La información tiene que ser fácil de leer.",
                style = MaterialTheme.typography.bodySmall,
                color = LocalHelpiPalette.current.supportingText,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Any scale other than the large one counts as standard.
                HelpiChip("Estándar", selected = value.readingScale != 1.2f, onClick = { readingScale(1.0f) }, Modifier.weight(1f))
                // The comparison is exact against 1.2f, so a stored 1.25f shows "Estándar" as
                // selected, while tapping "Grande" always stores exactly 1.2f.
                HelpiChip("Grande", selected = value.readingScale == 1.2f, onClick = { readingScale(1.2f) }, Modifier.weight(1f))
            }
        }
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = LocalHelpiPalette.current.surface
        ) {
        }
    }

    if (voice) {
        // The voice group stacks its four switches in a fixed order, each followed by a divider
        // from PreferenceSwitch.
        PreferenceSwitch(
            "Leer los pasos en voz alta",
            "Usa una voz local disponible en el dispositivo.",
            value.autoReadSteps,
            autoReadSteps,
        )
        PreferenceSwitch(
            "Notificaciones de rutinas",
            "Recibí los avisos de tus rutinas.",
            value.notificationsEnabled,
            notifications
        )
        PreferenceSwitch(
            "Sonido de avisos",
            "Los avisos pueden reproducir un sonido.",
            value.soundEnabled,
            sound
        )
        PreferenceSwitch(
            "Vibración",
            "Acompañá los avisos con una vibración.",
            value.vibrationEnabled,
            vibration
        )
    }
}

@Composable
private fun PreferenceSwitch(
    label: String, hint: String, checked: Boolean, changed: (Boolean) -> Unit
) {
    Column {
        // Modifier order matters here. Merging semantics before toggleable makes the label, hint
        // and switch one accessible Switch node. Padding placed after toggleable keeps the 14dp
        // vertical padding inside the touch area, and heightIn keeps the row at least 73dp tall.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 73.dp).semantics(mergeDescendants = true) {}
                .toggleable(value = checked, role = Role.Switch, onValueChange = changed)
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // weight(1f) gives the text all remaining width, which keeps the switch at the row's
            // end even when the hint wraps.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                Text(
                    hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalHelpiPalette.current.supportingText,
                )
            }
            // The whole row handles toggling, so the switch itself takes no clicks.
            Switch(checked = checked, onCheckedChange = null)
        }
        // The divider is drawn under every switch row, including the last one in a group.
        HorizontalDivider(color = LocalHelpiPalette.current.outline)
    }
}

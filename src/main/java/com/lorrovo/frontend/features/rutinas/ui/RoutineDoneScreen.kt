/*
 * Shows the closing screen after a routine ends, with the routine's name and a single way out. The
 * caller-supplied onExit runs from both the back control and the final button. The palette and the
 * low-stimulus flag come from composition locals, so whatever provider wraps this screen decides
 * the colours and whether the badge appears.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiCard
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.core.design.LocalLowStimulus

@Composable
fun RoutineDoneScreen(name: String, onExit: () -> Unit) {
    val palette = LocalHelpiPalette.current
    val lowStimulus = LocalLowStimulus.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The full-width Box keeps its default top-start alignment, so the back control sits at
        // the leading edge instead of being centred by the Column's CenterHorizontally.
        Box(Modifier.fillMaxWidth()) { HelpiBack("Mis rutinas", onExit) }

        // Decorative badge is hidden in low-stimulus mode
        if (!lowStimulus) {
            Surface(shape = CircleShape, color = palette.surface) {
                // A 112 by 112 dp square clipped by CircleShape gives a circle 112 dp across, with
                // the star centred in it.
                Box(Modifier.height(112.dp).width(112.dp), contentAlignment = Alignment.Center) {
                    Text("★", color = palette.link, style = MaterialTheme.typography.headlineMedium)
                }
            }
        }

        Text("RUTINA FINALIZADA", style = MaterialTheme.typography.labelMedium, color = palette.supportingText)
        Text("A tu ritmo,\nun paso a la vez.", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Text(
            "Podés tomarte un momento antes de continuar.",
            style = MaterialTheme.typography.bodyMedium,
            color = palette.supportingText,
            textAlign = TextAlign.Center,
        )

        HelpiCard {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name is shown exactly as passed in, so an empty name leaves a blank title
                // line above the message.
                Text(name, style = MaterialTheme.typography.titleMedium)
                Text("La rutina terminó. Podés volver a tus rutinas cuando quieras.", style = MaterialTheme.typography.bodyMedium)
            }
        }

        // This calls the same onExit as the back control above, so both lead to the same place.
        HelpiButton(onExit, Modifier.fillMaxWidth()) { Text("Listo") }
    }
}

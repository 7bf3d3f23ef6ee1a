/*
 * Shows one pictogram with its category, image, name and short description, and lets the user hear
 * its spoken text through the platform TextToSpeech engine. One engine is built per pictogram id
 * and shut down when that id changes or the screen leaves composition. The engine's init callback
 * sets a ready flag, and the listen button checks that flag before it picks a voice. If no offline
 * Spanish voice is found, a message is shown instead of speech. The add button appears only when
 * onSelect is supplied.
 */
package com.lorrovo.frontend.features.rutinas.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramVisual
import com.lorrovo.frontend.features.rutinas.data.pictograms.shortDescription
import com.lorrovo.frontend.features.rutinas.data.pictograms.spokenText
import java.util.Locale

@Composable
fun PictogramDetailScreen(
    pictogram: Pictogram,
    onBack: () -> Unit,
    onSelect: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed like the engine below, so a new pictogram's engine starts not ready.
    var ready by remember(pictogram.id) { mutableStateOf(false) }
    // Null means nothing is shown. The state is not keyed, so once set, a message stays until this
    // screen leaves composition, because nothing here resets it.
    var message by remember { mutableStateOf<String?>(null) }
    // Keying on context and pictogram.id builds a fresh engine for each new pictogram. The
    // previous instance is then disposed by the effect below.
    val tts = remember(context, pictogram.id) {
        TextToSpeech(context) { status -> ready = status == TextToSpeech.SUCCESS }
    }
    // Keyed on the engine instance, so stop and shutdown run for the old engine whenever a new one
    // replaces it, and again when the screen is removed.
    DisposableEffect(tts) {
        onDispose { tts.stop(); tts.shutdown() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HelpiBack("Pictogramas", onBack)
        // Locale.ROOT keeps the uppercasing independent of the device language, so letters such as
        // i do not change with the Turkish locale.
        Text(
            pictogram.categoria.uppercase(Locale.ROOT),
            color = LocalHelpiPalette.current.supportingText,
            style = MaterialTheme.typography.labelMedium
        )
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = LocalHelpiPalette.current.surface
        ) {
            PictogramVisual(
                pictogram = pictogram,
                description = pictogram.nombre,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .padding(24.dp)
            ) { Text(pictogram.nombre) }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                pictogram.nombre,
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center
            )
            Text(
                pictogram.shortDescription,
                color = LocalHelpiPalette.current.supportingText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
        OutlinedButton(
            onClick = {
                // Only an offline Spanish voice is used
                val voice = if (!ready) null else tts.voices?.firstOrNull {
                    it.locale.language == "es" && !it.isNetworkConnectionRequired
                }
                if (voice == null) message = "La voz local no está disponible. La palabra sigue visible."
                else {
                    tts.voice = voice
                    // QUEUE_FLUSH drops any speech still playing or queued, so repeated taps
                    // restart the word instead of stacking it. The pictogram id serves as the
                    // utterance id.
                    tts.speak(pictogram.spokenText, TextToSpeech.QUEUE_FLUSH, null, pictogram.id)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp)
        ) {
            Text(
                "Escuchar",
                maxLines = 1
            )
        }
        // The message appears under the listen button, so speech failure still leaves the written
        // word on screen.
        message?.let { HelpiMessage(it) }
        // Without onSelect the screen is view-only, and no add button is rendered.
        onSelect?.let {
            HelpiButton(onClick = it, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Agregar a la tarjeta",
                    maxLines = 1
                )
            }
        }
    }
}

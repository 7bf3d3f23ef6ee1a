/*
 * Shows one step of a routine run, with progress, a pictogram, navigation, pause, a help dialog
 * and an exit confirmation, and can read steps aloud through Android TextToSpeech. The caller owns
 * the run state: it passes in the step index, pause, finish and busy flags and gets each action
 * back through a callback. The screen keeps only UI state: speech readiness, help visibility, the
 * exit prompt and the last step read aloud. One TextToSpeech engine is created per context and
 * shut down on disposal, and it speaks only after a Spanish voice that needs no network has been
 * set.
 */
package com.lorrovo.frontend.features.rutinas.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiConfirmation
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.LocalAutoReadSteps
import com.lorrovo.frontend.core.design.LocalHelpiPalette
import com.lorrovo.frontend.core.design.LocalLowStimulus
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.domain.model.pasosOrdenados
import kotlin.ranges.coerceIn

/**
 * pasoActual is a zero-based index into the ordered steps; an index outside them gives a null step
 * and the "no step" message. executionKey scopes the saved auto-read marker to one run.
 */
@Composable
fun RoutineExecutionScreen(
    rutina: Rutina,
    pasoActual: Int,
    confirmados: Set<Int>,
    finalizada: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    paused: Boolean = false,
    onTogglePause: () -> Unit = {},
    onExit: () -> Unit = {},
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    onContacts: (() -> Unit)? = null,
    message: String? = null,
    executionKey: String? = rutina.id,
    selectHelp: suspend (String) -> StepHelpContent = { StepHelpContent.fromInstruction(it) },
) {
    val pasos = rutina.pasosOrdenados()
    val paso = pasos.getOrNull(pasoActual)
    val context = LocalContext.current
    // The init callback sets ttsReady later and asynchronously, so speech is never attempted
    // during the first composition.
    var ttsReady by remember { mutableStateOf(false) }
    var ttsLocal by remember { mutableStateOf(false) }
    var ttsMessage by remember { mutableStateOf<String?>(null) }
    // Keying on context gives a new engine if the context changes, and the DisposableEffect keyed
    // on that engine shuts down the old one.
    val tts = remember(context) {
        TextToSpeech(context) { status -> ttsReady = status == TextToSpeech.SUCCESS }
    }
    androidx.compose.runtime.DisposableEffect(tts) { onDispose { tts.shutdown() } }
    // ttsLocal becomes true only when a voice with language "es" and no network need exists and
    // setVoice returns SUCCESS; null voices or no match leave null, which compares unequal to true
    // and gives false.
    LaunchedEffect(ttsReady) {
        if (ttsReady) {
            ttsLocal = tts.voices?.firstOrNull { it.locale.language == "es" && !it.isNetworkConnectionRequired }
                ?.let { tts.setVoice(it) == TextToSpeech.SUCCESS } == true
        }
    }
    val autoReadSteps = LocalAutoReadSteps.current
    val lowStimulus = LocalLowStimulus.current
    // Keyed on the step, pause, finish and run, so any of those changing resets this to false and
    // closes the help dialog.
    var helpVisible by remember(executionKey, rutina, paso, pasoActual, paused, finalizada) { mutableStateOf(false) }
    // Saved across configuration changes so a rotation does not read the same step again; a new
    // executionKey starts with no marker.
    var lastAutoReadStepId by rememberSaveable(executionKey) { mutableStateOf<String?>(null) }
    val currentAutoReadSteps by rememberUpdatedState(autoReadSteps)
    LaunchedEffect(executionKey, paso, ttsLocal, autoReadSteps, lowStimulus, paused, finalizada, helpVisible) {
        // Reads each step aloud once, only with a local voice and never under low stimulus, help, pause or at the end.
        tts.stop()
        if (
            paso != null &&
            ttsLocal &&
            currentAutoReadSteps &&
            !lowStimulus &&
            !helpVisible &&
            !finalizada &&
            !paused &&
            lastAutoReadStepId != paso.id
        ) {
            // The marker is set before speaking, so a step is not retried even if speak fails.
            // Only the last id is kept: reading A, then B, then going back to A reads A again
            // because the marker holds B.
            lastAutoReadStepId = paso.id
            tts.speak(paso.nombre, TextToSpeech.QUEUE_FLUSH, null, paso.id)
        }
    }
    var exitAsked by remember { mutableStateOf(false) }
    // A finished run shows only the done screen and skips the help and exit dialogs below.
    if (finalizada) { RoutineDoneScreen(rutina.nombre, onExit); return }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        HelpiBack(rutina.nombre, onClick = { exitAsked = true }, enabled = !busy)
        message?.let { HelpiMessage(it) }
        // This leaves only the Column, so the dialogs below are still evaluated and the help
        // dialog gets a null instruction.
        if (paso == null) { HelpiMessage("Esta rutina no tiene un paso disponible."); return@Column }
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                rutina.nombre.uppercase(),
                Modifier.weight(1f),
                color = LocalHelpiPalette.current.supportingText,
                style = MaterialTheme.typography.bodySmall,
            )
            // The label is one-based: index 0 of 4 steps shows "Paso 1 de 4".
            Text("Paso ${pasoActual + 1} de ${pasos.size}", style = MaterialTheme.typography.labelMedium)
        }
        // Progress counts the steps before the current one: index 2 of 4 gives 0.5. There is at
        // least one step here, because an empty list gives a null step and returns above.
        LinearProgressIndicator(
            progress = {
                (pasoActual.toFloat() / pasos.size).coerceIn(0f, 1f)
            },
            modifier = Modifier.fillMaxWidth(),
            color = LocalHelpiPalette.current.link,
        )
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = LocalHelpiPalette.current.surface,
        ) {
            RoutinePictogram(
                ref = paso.pictogramaRef,
                name = paso.nombre,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(208.dp)
                    .padding(16.dp),
            )
        }
        Text(
            if (paused) "UN MOMENTO PARA VOS" else "AHORA",
            color = LocalHelpiPalette.current.supportingText,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = if (paused) "Podés tomarte una pausa." else paso.nombre,
            style = MaterialTheme.typography.headlineMedium,
        )
        if (paused) {
            Text(
                "Tu rutina te espera en este mismo paso.",
                color = LocalHelpiPalette.current.supportingText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        OutlinedButton(
            onClick = { speakStep(paso, tts, ttsLocal) { ttsMessage = it } },
            modifier = Modifier.heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Leer paso")
        }
        ttsMessage?.let { HelpiMessage(it) }
        // On the last index the button reads "Finalizar rutina"; it is disabled while paused or
        // saving so a step can't be confirmed twice.
        HelpiButton(
            onClick = onNext,
            enabled = !paused && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (busy) "Guardando…" else if (pasoActual == pasos.lastIndex) "Finalizar rutina" else "Ya lo hice")
        }
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled at index 0, so onPrevious never receives a request to go below the first
            // step.
            TextButton(
                onClick = onPrevious,
                enabled = pasoActual > 0 && !paused && !busy,
                modifier = Modifier.weight(1f),
            ) {
                Text("Anterior")
            }
            TextButton(onClick = onTogglePause, enabled = !busy, modifier = Modifier.weight(1f)) {
                Text(if (paused) "Retomar" else "Pausar")
            }
            // Stopping speech here silences a step reading at once. The auto-read effect also
            // stays silent while helpVisible is true.
            TextButton(
                onClick = {
                    tts.stop()
                    helpVisible = true
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("¿Me ayudás?")
            }
        }
    }
    if (helpVisible) {
        // The key gives the dialog fresh internal state whenever the run, step or pause state
        // changes.
        key(executionKey, rutina, paso, pasoActual, paused) {
            RoutineStepHelpDialog(
                instruction = paso?.nombre,
                selectHelp = selectHelp,
                canSpeak = ttsLocal,
                onSpeak = { tts.speak(it, TextToSpeech.QUEUE_FLUSH, null, "step-help") },
                onStop = { tts.stop() },
                onDismiss = { helpVisible = false },
                onContacts = onContacts,
            )
        }
    }
    if (exitAsked) {
        // The prompt flag is cleared before onBack, so the dialog is gone even if the caller keeps
        // this screen.
        HelpiConfirmation(
            title = "¿Salir de la rutina?",
            body = "La sesión registrada conserva el progreso disponible. La sesión invitada se limpia al salir.",
            confirmText = "Salir",
            onConfirm = { exitAsked = false; onBack() },
            onDismiss = { exitAsked = false },
            enabled = !busy,
        )
    }
}

/**
 * Manual reading ignores low stimulus and the auto-read marker, so the same step can be repeated.
 * It reports through onMessage when no local voice is set or when speak returns ERROR.
 */
private fun speakStep(paso: Paso?, tts: TextToSpeech, ttsLocal: Boolean, onMessage: (String) -> Unit) {
    if (!ttsLocal || paso == null) { onMessage("La voz local no está disponible. Podés seguir leyendo el paso."); return }
    val result = tts.speak(paso.nombre, TextToSpeech.QUEUE_FLUSH, null, paso.id)
    if (result == TextToSpeech.ERROR) onMessage("No pudimos leer el paso. El texto sigue disponible.")
}

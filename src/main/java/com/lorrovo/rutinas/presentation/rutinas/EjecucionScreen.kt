/*
 * Shows one routine being run step by step, driven by state flows from the view model. It asks the
 * view model to load the routine, then renders an execution only if its routine id matches and the
 * view model owns the current session; otherwise it shows a loading text. The buttons pass pause,
 * resume, back, skip and advance to the view model, and the execution state decides which ones are
 * enabled. The help dialog and the skip confirmation are drawn after the main column.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.LocalAutoReadSteps
import com.lorrovo.frontend.core.design.LocalLowStimulus
import com.lorrovo.frontend.features.rutinas.ui.RoutineStepHelpDialog
import com.lorrovo.rutinas.domain.model.EstadoEjecucion

@Composable
fun EjecucionScreen(rutinaId: String, viewModel: EjecucionViewModel) {
    // Keyed by rutinaId, so loading runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(rutinaId) { viewModel.cargar(rutinaId) }
    val ejecucion by viewModel.ejecucion.collectAsState(); val mensaje by viewModel.mensaje.collectAsState(); val pictograma by viewModel.pictograma.collectAsState(); var mostrarConfirmacion by remember { mutableStateOf(false) }
    // An execution for another routine or session counts as null, so the screen shows loading
    // instead of someone else's run. The help flag resets to false whenever the execution or
    // session key changes. lastReadStep is saved per execution id, so a configuration change does
    // not read the same step again.
    val actual = ejecucion?.takeIf { it.rutinaId == rutinaId && viewModel.ownsCurrentSession() }; val voiceAvailable by viewModel.voiceAvailable.collectAsState(); val automatic = LocalAutoReadSteps.current; val lowStimulus = LocalLowStimulus.current; var help by remember(actual, viewModel.sessionKey()) { mutableStateOf(false) }; var lastReadStep by rememberSaveable(actual?.id) { mutableStateOf<String?>(null) }
    // Messages are cancelled when this view model instance leaves composition or is replaced by
    // another one.
    DisposableEffect(viewModel) { onDispose { viewModel.cancelMessages() } }
    // Reads the current step aloud once per step when auto-read is on and local voice is available.
    LaunchedEffect(actual, automatic, lowStimulus, voiceAvailable) { viewModel.stopSpeech(); val step = actual?.pasoActual; if (step != null && actual?.estado == EstadoEjecucion.EN_CURSO && automatic && !lowStimulus && !help && voiceAvailable && lastReadStep != step.id) { lastReadStep = step.id; viewModel.speak(step.nombre) } }
Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
if (actual == null) {
   Text("Cargando rutina…")
} else {
   Text(text = actual.snapshot.nombre)
   // pasoActualIndex is zero-based, so index 0 of 5 steps shows "Paso 1 de 5".
   Text(text = "Paso ${actual.pasoActualIndex + 1} de ${actual.pasos.size}", modifier = Modifier.semantics { contentDescription = "Progreso: paso ${actual.pasoActualIndex + 1} de ${actual.pasos.size}" })
   // A null current step falls back to the finished text.
   Text(text = actual.pasoActual?.nombre ?: "Rutina finalizada", modifier = Modifier.semantics { contentDescription = "Paso actual" })
   if (pictograma != null) Text(text = "Pictograma: ${pictograma?.displayNameAccesible}") else Text(text = "Pictograma no disponible", modifier = Modifier.semantics { contentDescription = "Pictograma no disponible" })
   mensaje?.let { Text(text = it.mensajePrincipal, modifier = Modifier.semantics { contentDescription = "Mensaje del paso" }) }
   // Any state other than PAUSADA or FINALIZADA is shown as "En curso".
   val status = when (actual.estado) { EstadoEjecucion.PAUSADA -> "Pausada"; EstadoEjecucion.FINALIZADA -> "Finalizada"; else -> "En curso" }
   Text(status, modifier = Modifier.semantics { contentDescription = "Estado de ejecución: $status" })

   // Help and read-aloud are offered only while the run is not finished.
   if (actual.estado != EstadoEjecucion.FINALIZADA) {
      OutlinedButton(onClick = { viewModel.stopSpeech(); help = true }) { Text("Ayuda") }
      // Reads only the current step's name on demand. Without local voice, a note stands in for
      // the button.
      if (voiceAvailable) { OutlinedButton(onClick = { actual.pasoActual?.let { viewModel.speak(it.nombre) } }) { Text("Leer paso") } } else { Text("La voz local no está disponible. Podés seguir leyendo el paso.") }
   }

   if (actual.estado == EstadoEjecucion.FINALIZADA) {
      Text(
         text = "Rutina finalizada",
         modifier = Modifier.semantics {
            contentDescription = "Rutina finalizada"
         }
      )
   }

   Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp)
   ) {
      OutlinedButton(
         onClick = { viewModel.pausar() },
         // A guest run cannot be resumed, so it is not paused either.
         enabled = actual.estado == EstadoEjecucion.EN_CURSO && !actual.esInvitado
      ) {
         Text("Pausar")
      }

      HelpiButton(
         onClick = { viewModel.reanudar() },
         enabled = actual.estado == EstadoEjecucion.PAUSADA && !actual.esInvitado
      ) {
         Text("Reanudar")
      }
   }

   Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp)
   ) {
      OutlinedButton(
         onClick = { viewModel.retroceder() },
         enabled = actual.estado == EstadoEjecucion.EN_CURSO && actual.pasoActualIndex > 0
      ) {
         Text("Retroceder")
      }

      // Skipping is enabled only while running and when the routine snapshot allows it.
      OutlinedButton(
         onClick = {
            if (viewModel.requiereConfirmacionDeSalteo()) {
               mostrarConfirmacion = true
            } else {
               viewModel.omitir()
            }
         },
         enabled = actual.estado == EstadoEjecucion.EN_CURSO && actual.snapshot.salteoHabilitado
      ) {
         Text("Omitir paso")
      }

      HelpiButton(
         onClick = { viewModel.avanzar() },
         enabled = actual.estado == EstadoEjecucion.EN_CURSO
      ) {
         // The label switches to "Finalizar" on the last step, but both labels call avanzar.
         Text(if (actual.esUltimoPaso) "Finalizar" else "Siguiente")
      }
   }
}
}
// Keying on the execution and session key rebuilds the dialog for a new step or session. Closing
// it sets help back to false.
if (help) { key(actual, viewModel.sessionKey()) { RoutineStepHelpDialog(actual?.pasoActual?.nombre, viewModel::selectHelp, voiceAvailable, viewModel::speak, viewModel::stopSpeech, { help = false }) } }

// Confirming closes the overlay before skipping. Dismissing only closes it and keeps the step.
if (mostrarConfirmacion) {
   SaltearPasoConfirmationScreen(
      onConfirm = {
         mostrarConfirmacion = false
         viewModel.omitir()
      },
      onDismiss = { mostrarConfirmacion = false }
   )
}
}

/*
 * Shows a scrollable alert dialog for the current step's instruction and help notice. It first
 * shows content built from the raw instruction, then swaps in the result of the suspend
 * `selectHelp` lookup once that finishes. The lookup runs again whenever `instruction` or
 * `selectHelp` changes. Optional buttons read the shown text aloud or open contacts, and `onStop`
 * is called when the dialog leaves composition.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive

@Composable
fun RoutineStepHelpDialog(
    instruction: String?,
    selectHelp: suspend (String) -> StepHelpContent,
    canSpeak: Boolean,
    onSpeak: (String) -> Unit,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
    onContacts: (() -> Unit)? = null
) {
    // `remember` has no key, so when `instruction` changes, the old content stays on screen until
    // the effect below finishes its lookup.
    var contentState by remember { mutableStateOf(StepHelpContent.fromInstruction(instruction)) }
    LaunchedEffect(instruction, selectHelp) {
        // Fall back to the plain instruction when the help lookup fails; cancellation is propagated.
        val content = try {
            // A null instruction skips the lookup entirely and uses `fromInstruction(null)`.
            instruction?.let { selectHelp(it) } ?: StepHelpContent.fromInstruction(null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StepHelpContent.fromInstruction(instruction)
        }
        // If the effect was cancelled after the lookup returned, this throws, so a stale result
        // never overwrites newer content.
        ensureActive()
        contentState = content
    }
    // The `Unit` key means `onStop` runs once, on leaving composition, not each time the
    // instruction changes.
    DisposableEffect(Unit) { onDispose { onStop() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick =  onDismiss) { Text("Cerrar") } },
        title = { Text("Postura actual") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                contentState.instruction?.let { Text(it) }
                Text(contentState.notice)
                // Text joins the non-null instruction and the notice with a blank line, so a null
                // instruction speaks only the notice.
                if (canSpeak) TextButton(onClick = {
                    onSpeak(listOfNotNull(
                        contentState.instruction,
                        contentState.notice
                    ).joinToString("\n\n"))
                }) { Text("Escuchar ayuda") }
                // The dialog is dismissed before contacts are opened.
                onContacts?.let { open -> TextButton(onClick = { onDismiss(); open() }) { Text("Contactos") } }
            }
        }
    )
}

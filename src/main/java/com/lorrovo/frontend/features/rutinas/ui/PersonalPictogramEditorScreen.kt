/*
 * Builds a personal pictogram draft, identified by owner and draftId, from an imported image,
 * display text, optional voice text and optional description, and saves it through
 * PersonalPictogramRepository. On entry a launched effect checks whether the draft was already
 * committed and otherwise restores its staged image. The picker callback replaces that image, and
 * the save button validates the fields and commits them. One busy flag keeps these coroutine jobs
 * from overlapping and disables the controls while one runs. onState reports dirty and busy to the
 * caller after each composition and at the start of each job.
 */
package com.lorrovo.frontend.features.rutinas.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.HelpiTextField
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.PrivatePictogramImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PersonalPictogramEditorScreen(
    owner: String,
    draftId: String,
    repository: PersonalPictogramRepository,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onState: (dirty: Boolean, busy: Boolean) -> Unit,
) {
    // Every field is keyed on owner and draftId, so opening a different draft starts from empty
    // values instead of carrying over the previous draft's state.
    var text by rememberSaveable(owner, draftId) { mutableStateOf("") }
    var voice by rememberSaveable(owner, draftId) { mutableStateOf("") }
    var description by rememberSaveable(owner, draftId) { mutableStateOf("") }
    var hasImage by rememberSaveable(owner, draftId) { mutableStateOf(false) }
    // Passed to PrivatePictogramImage and bumped after each successful import, so a new image
    // written to the same file path still gets a distinct value.
    var imageRevision by rememberSaveable(owner, draftId) { mutableStateOf(0) }
    // Uses remember, not rememberSaveable, and starts true, so after recreation the controls stay
    // disabled until the restore effect's finally block clears it.
    var busy by remember(owner, draftId) { mutableStateOf(true) }
    // A File is not saved across recreation; the launched effect rebuilds it from the repository's
    // staging file.
    var image by remember(owner, draftId) { mutableStateOf<File?>(null) }
    var error by rememberSaveable(owner, draftId) { mutableStateOf<String?>(null) }
    // Stays false until the first save tap, so the length errors below only appear after the user
    // has tried to save.
    var validate by rememberSaveable(owner, draftId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Whitespace-only input still counts as dirty because this uses isNotEmpty, while validation
    // trims the text.
    val dirty = hasImage || text.isNotEmpty() || voice.isNotEmpty() ||
        description.isNotEmpty()
    // Runs after every successful composition, so the caller always sees the latest dirty and busy
    // values.
    SideEffect { onState(dirty, busy) }
    // Example: "  hola " trims to length 4 and passes; an empty string or 81 trimmed characters
    // fails the 1..80 range.
    val textError = if (validate && text.trim().length !in 1..80) {
        "Ingresá un texto de 1 a 80 caracteres."
    } else null
    val voiceError = if (validate && voice.trim().length > 200) {
        "El texto para voz admite hasta 200 caracteres."
    } else null

    LaunchedEffect(owner, draftId) {
        // Reports busy before any suspension point, because the SideEffect only reflects busy once
        // a recomposition happens.
        onState(dirty, true)
        try {
            // A draft whose id is already listed was saved before; leave the editor.
            val committed = repository.list(owner).any { it.id == "personal:$owner:$draftId" }
            if (committed) onSaved() else {
                image = withContext(Dispatchers.IO) { stagingFile(repository, owner, draftId) }
                // hasImage is only raised here, never lowered, so a value restored by
                // rememberSaveable stays as it was when no staged file is found.
                if (image != null) hasImage = true
            }
        } catch (cause: CancellationException) {
            // Rethrown so that leaving the screen or changing the draft cancels the job without
            // showing an error.
            throw cause
        } catch (cause: Exception) {
            error = cause.message ?: "No se pudo recuperar el borrador. Probá otra vez."
        } finally {
            // Clears busy on success, on failure and on cancellation alike, which re-enables every
            // control.
            busy = false
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        busy = true
        onState(dirty, true)
        scope.launch {
            try {
                // The previous image is discarded before the import. hasImage and image are cleared
                // first so that, if the import fails, the discarded file neither counts toward dirty
                // nor passes the save check.
                if (hasImage) {
                    repository.discard(owner, draftId)
                    hasImage = false
                    image = null
                }
                repository.importImage(owner, draftId, uri)
                // Reads the staged file on the IO dispatcher because it works with the file
                // system.
                image = withContext(Dispatchers.IO) { pickerStagingFile(repository, owner, draftId) }
                hasImage = true
                // Raised only after the import and file lookup succeed, so a failed import leaves
                // the preview key unchanged.
                imageRevision += 1
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                error = cause.message ?: "No se pudo procesar la imagen. Probá otra."
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        HelpiBack("Pictogramas", onBack, enabled = !busy)
        HelpiScreenHeader("Mi pictograma", "UNA IMAGEN PROPIA")
        TextButton(
            onClick = { picker.launch(arrayOf("image/*")) },
            enabled = !busy,
        ) { Text("Elegir imagen") }
        // The preview only appears once a staged file is known; until then there is nothing to
        // show.
        image?.let {
            PrivatePictogramImage(
                it,
                if (text.isBlank()) "Vista previa del pictograma" else text,
                Modifier.fillMaxWidth().height(180.dp),
                imageRevision,
            ) { Text("No se pudo mostrar la imagen.") }
        }
        Text("PNG, JPEG o WebP sin animación. Hasta 5 MiB y 4096 píxeles por lado.")
        HelpiTextField(
            text,
            {
                text = it
                error = null
                // Passes true directly because the new value only becomes part of dirty on the
                // next recomposition.
                onState(true, busy)
            },
            "Texto",
            enabled = !busy,
            isError = textError != null,
            supportingText = {
                Text(textError ?: "El texto que se muestra junto a la imagen (hasta 80 caracteres).")
            },
        )
        HelpiTextField(
            voice,
            {
                voice = it
                error = null
                onState(true, busy)
            },
            "Texto para voz (opcional)",
            enabled = !busy,
            isError = voiceError != null,
            supportingText = {
                Text(voiceError ?: "Si lo dejás vacío, se lee el texto del pictograma (hasta 200 caracteres).")
            },
        )
        HelpiTextField(
            description,
            {
                description = it
                error = null
                onState(true, busy)
            },
            "Descripcion breve (opcional)",
            enabled = !busy,
            isError = validate && description.trim().length > 200,
        )
        error?.let { HelpiMessage(it) }
        // The checks repeat the textError and voiceError rules and add the 200-character limit on
        // description, so the save can't go ahead with invalid fields.
        HelpiButton(
            onClick = {
                validate = true
                if (text.trim().length !in 1..80 ||
                    voice.trim().length > 200 || description.trim().length > 200
                ) return@HelpiButton
                if (image == null) {
                    // The fields are valid here, but without a staged image there is nothing to
                    // save.
                    error = "Elegí una imagen antes de guardar."
                    return@HelpiButton
                }
                busy = true
                onState(dirty, true)
                scope.launch {
                    try {
                        // Passes the fields as typed; trimming is only used for the length checks.
                        repository.save(owner, draftId, text, voice, description)
                        // busy is not reset on success, so the controls stay disabled after
                        // onSaved is called.
                        onSaved()
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        error = cause.message ?: "No se pudo guardar. Probá otra vez."
                        // Unlike the other jobs this one has no finally block, so busy is cleared
                        // only on failure.
                        busy = false
                    }
                }
            },
            enabled = !busy,
        ) { Text(if (busy) "Procesando…" else "Guardar pictograma") }
    }
}

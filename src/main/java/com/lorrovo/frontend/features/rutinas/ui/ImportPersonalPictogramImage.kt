package com.lorrovo.frontend.features.rutinas.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Imports the picked Uri into the draft's staging image, reloads the staging file on the IO dispatcher,
// then points the editor's File at it and bumps the image revision.
internal suspend fun importPersonalPictogramImage(
    repository: PersonalPictogramRepository,
    owner: String,
    draftId: String,
    uri: Uri,
    image: MutableState<File?>,
    hasImage: MutableState<Boolean>,
    imageRevision: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.importImage(owner, draftId, uri)
        val file = withContext(Dispatchers.IO) { pickerStagingFile(repository, owner, draftId) }
        image.value = file
        hasImage.value = image.value != null
        // The staging File may equal the previous value, so the revision change is what tells
        // readers the image content changed.
        imageRevision.value = imageRevision.value + 1
        // A stale error from an earlier attempt is cleared only once the import fully succeeds.
        error.value = null
    } catch (failure: Exception) {
        if (failure is CancellationException) throw failure
        error.value = failure.message ?: "No se pudo cargar la imagen. Probá otra vez."
    } finally {
        busy.value = false
    }
}

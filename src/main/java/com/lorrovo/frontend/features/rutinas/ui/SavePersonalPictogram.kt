package com.lorrovo.frontend.features.rutinas.ui

import androidx.compose.runtime.MutableState

import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository

import java.util.concurrent.CancellationException

// Saves the personal pictogram and calls onSaved; on failure shows the error message. The busy flag is
// always cleared.
internal suspend fun savePersonalPictogram(
    repository: PersonalPictogramRepository,
    owner: String,
    draftId: String,
    onSaved: () -> Unit,
    text: MutableState<String>,
    voice: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.save(owner, draftId, text.value, voice.value, description.value)
        onSaved()
    } catch (failure: Exception) {
        // Rethrow cancellation so the coroutine stops instead of the cancel showing up as an error
        // message.
        if (failure is CancellationException) throw failure
        error.value = failure.message ?: "No se pudo guardar. Probá otra vez."
    } finally {
        // Runs on success, failure and cancellation, so the editor never stays busy.
        busy.value = false
    }
}

package com.lorrovo.frontend.features.rutinas.ui

import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository

import java.io.File

// Staging image lookup used after an image has been picked; called on the IO dispatcher.
internal fun pickerStagingFile(repository: PersonalPictogramRepository, owner: String, draftId: String): File? =
    repository.stagingImage(owner, draftId)

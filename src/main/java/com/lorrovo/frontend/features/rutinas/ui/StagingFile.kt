package com.lorrovo.frontend.features.rutinas.ui

import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository

import java.io.File

// Returns the draft's staging image file from the repository.
internal fun stagingFile(repository: PersonalPictogramRepository, owner: String, draftId: String): File? =
    repository.stagingImage(owner, draftId)

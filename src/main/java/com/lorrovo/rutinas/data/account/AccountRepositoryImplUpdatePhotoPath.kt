package com.lorrovo.rutinas.data.account

import java.io.File

internal suspend fun AccountRepositoryImpl.updatePhotoPath(key: String, path: File) {
    // Creates the row if absent; only localPhoto changes.
    database.accountLocalDao().run { save((get(key) ?: AccountLocalEntity(key)).copy(localPhoto = path.path)) }
}

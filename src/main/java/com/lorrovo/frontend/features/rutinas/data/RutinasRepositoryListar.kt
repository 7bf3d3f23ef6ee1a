package com.lorrovo.frontend.features.rutinas.data

import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Sincroniza Room con el snapshot remoto: borra las rutinas locales ausentes y guarda las remotas. */
internal suspend fun RutinasRepository.listarRemoto(
    ownerUid: String,
    routines: List<Rutina>,
    remoteIds: HashSet<String>,
) {
    // Deletes run before saves; an empty remoteIds removes every local row of this owner.
    database.rutinaDao().listarPorOwner(ownerUid)
        .filterNot { it.id in remoteIds }
        .forEach { entity -> database.rutinaDao().borrar(entity.id) }
    routines.forEach { guardarLocal(it) }
}

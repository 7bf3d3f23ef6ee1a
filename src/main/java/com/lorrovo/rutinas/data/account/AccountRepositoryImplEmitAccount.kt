package com.lorrovo.rutinas.data.account

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun AccountRepositoryImpl.emitAccountFor(collector: FlowCollector<AccountData>, current: UsuarioSesion?) {
    // Signed-in users get "user:<uid>"; every guest shares the single "guest:local" row.
    val key = current?.uid?.let { "user:$it" } ?: "guest:local"
    // A missing row still emits, with empty name and email and false flags.
    collector.emitAll(database.accountLocalDao().observe(key).map { local -> AccountData(key, if (current == null) ModoSesion.INVITADO else ModoSesion.REGISTRADO, current, local?.displayName.orEmpty(), local?.email.orEmpty(), local?.emailVerified == true, local?.linkedName, local?.localPhoto, local?.lastEmergencyCallAt, local?.syncConflict == true) })
}

package com.lorrovo.rutinas.data.account

import com.google.firebase.auth.FirebaseUser

internal suspend fun AccountRepositoryImpl.removeAccountData(current: FirebaseUser) {
    // Password row is keyed by uid; everything else by owner().
    database.trustedContactDao().clear(owner()); database.accountLocalDao().remove(owner()); database.tutorPasswordDao().remove(current.uid); database.cambioPendienteDao().removeAccountPending(owner())
}

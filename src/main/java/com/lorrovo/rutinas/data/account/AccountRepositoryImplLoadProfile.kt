package com.lorrovo.rutinas.data.account

// requireCurrentUser is the check local to loadProfile, handed in by the caller
internal suspend fun AccountRepositoryImpl.loadProfileData(key: String, displayName: String, linkedName: String?, uid: String, requireCurrentUser: (String) -> Unit) {
    // Check runs before any write; other fields are kept, and email comes from the current auth
    // user.
    requireCurrentUser(uid); database.accountLocalDao().run { save((get(key) ?: AccountLocalEntity(key)).copy(displayName = displayName, email = auth.currentUser?.email.orEmpty(), emailVerified = auth.currentUser?.isEmailVerified == true, linkedName = linkedName)) }
}

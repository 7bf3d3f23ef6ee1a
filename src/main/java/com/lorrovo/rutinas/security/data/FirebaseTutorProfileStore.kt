/*
 * Loads a user's Firestore document from "usuarios" by uid and builds a TutorProfile, or returns
 * null when the document is missing or has no usable role.
 */
package com.lorrovo.rutinas.security.data

import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.domain.port.Rol
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.tasks.await

@Singleton
class FirebaseTutorProfileStore @Inject constructor() : TutorProfileStore {
    private val firestore get() = FirebaseFirestore.getInstance()
    override suspend fun find(uid: String): TutorProfile? {
        val snapshot = firestore.collection("usuarios").document(uid).get().await()
        if (!snapshot.exists()) return null
        // A missing or unrecognised "rol" gives null instead of throwing, the same result as an
        // absent document.
        val role = runCatching { Rol.valueOf(snapshot.getString("rol") ?: return null) }.getOrNull() ?: return null
        return TutorProfile(uid, role, snapshot.getString("usuarioACargoUid"), snapshot.getString("email"), snapshot.getBoolean("emailVerified") == true)
    }
}

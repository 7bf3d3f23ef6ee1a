/*
 * Performs named account operations for the signed-in Firebase user. Only two of them run, both
 * directly against Firestore, and any other name throws IllegalArgumentException with a
 * user-facing message. Every call first requires a current user, and that user's uid keys each
 * document it touches. Revoking sessions writes a server timestamp to the user's revocation
 * document. Revoking the tutor clears the link on both profiles inside one transaction, and both
 * supported operations return revoked set to true.
 */
package com.lorrovo.rutinas.data.backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class HelpiBackendClient @Inject constructor() {

    suspend fun call(operation: String, data: Map<String, Any> = emptyMap()): Map<String, Any> {
        val user = FirebaseAuth.getInstance().currentUser ?: throw IllegalArgumentException("Iniciá sesión.")
        val firestore = FirebaseFirestore.getInstance()
        // Unknown names reach the else branch, so every path either returns from a supported case
        // or throws.
        when (operation) {
            "createTutorInvitation" -> throw IllegalArgumentException("La vinculación por correo todavía no está disponible en esta versión.")
            "acceptTutorInvitation" -> throw IllegalArgumentException("La vinculación por correo todavía no está disponible en esta versión.")
            "approveTutorChange" -> throw IllegalArgumentException("Esta acción todavía no cuenta con la verificación de seguridad necesaria.")
            "deleteOwnAccount" -> throw IllegalArgumentException("Esta acción todavía no cuenta con la verificación de seguridad necesaria.")
            "revokeOwnSessions" -> {
                firestore.collection("session_revocations").document(user.uid).set(mapOf("revokedAt" to FieldValue.serverTimestamp())).await()
                return mapOf("revoked" to true)
            }
            "sendRoutineNotification" -> throw IllegalArgumentException("Los avisos entre dispositivos todavía no están disponibles en esta versión.")
            "revokeOwnTutor" -> {
                val own = firestore.collection("usuarios").document(user.uid)
                // Both profiles are read and updated in one transaction. Firestore reruns the
                // block if either document changes before commit, so the link is not left cleared
                // on only one side.
                firestore.runTransaction { transaction ->
                    val profile = transaction.get(own)
                    require(profile.getString("rol") == "USUARIO") { "Solo la persona asistida puede desvincularse." }
                    val tutorUid = profile.getString("tutorVinculadoUid") ?: throw IllegalArgumentException("No hay un tutor vinculado.")
                    val tutor = firestore.collection("usuarios").document(tutorUid)
                    val other = transaction.get(tutor)
                    // The tutor must still point back at this user and hold the TUTOR role. A
                    // reassigned or stale link is refused rather than half-cleared.
                    require(other.getString("rol") == "TUTOR" && other.getString("usuarioACargoUid") == user.uid) { "El vínculo cambió. Actualizá tu cuenta." }
                    transaction.update(own, "tutorVinculadoUid", null)
                    transaction.update(tutor, "usuarioACargoUid", null)
                }.await()
                return mapOf("revoked" to true)
            }
            else -> throw IllegalArgumentException("Esta acción no está disponible.")
        }
    }
}

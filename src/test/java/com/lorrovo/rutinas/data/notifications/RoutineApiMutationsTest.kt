/*
 * Checks optimistic versioning on routine writes through RoutineApiMutations and the stubbed API.
 * The same map, always claiming version 1, is saved three times with different names. The first
 * save stores version 1, and the second is accepted and stores version 2. The third is then stale
 * and must be refused with 409 while the stored name stays unchanged.
 */
package com.lorrovo.rutinas.data.notifications

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.stubs.NotificationApiServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RoutineApiMutationsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aSavedRoutineLandsInFirestoreWithItsVersionAndAStaleVersionIsRefused() = runBlocking {
        // The stub API must be running before NotificationApiClient sends the mutation.
        NotificationApiServer.start()
        val uid = signInNewUser()
        val mutations = RoutineApiMutations(context, NotificationApiClient())
        // A whole routine with one activity and no steps. Its version 1 is the one the client
        // claims to have.
        val routine = mapOf(
            "id" to "r1", "ownerUid" to uid, "tipo" to "PERSONALIZADA", "nombre" to "Mañana", "dias" to listOf(1, 3),
            "horaInicio" to "08:30", "estado" to "ACTIVA", "pendienteEliminacion" to false, "version" to 1L,
            "actividades" to listOf(mapOf("id" to "a1", "nombre" to "Vestirse", "orden" to 0, "pasos" to emptyList<Any>())),
        )
        // Routines live at usuarios/{uid}/rutinas/{id}.
        val document = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("rutinas").document("r1")

        // Nothing is stored yet, so the write is accepted and saved as version 1.
        assertEquals(MutationResult.Confirmed(200), mutations.mutate(uid, "r1", routine))
        assertEquals(1L, document.get().await().getLong("version"))

        // The map still claims version 1, which matches the stored 1, so the write is accepted and
        // the stored version goes up to 2.
        assertEquals(MutationResult.Confirmed(200), mutations.mutate(uid, "r1", routine + ("nombre" to "Tarde")))
        val saved = document.get().await()
        assertEquals(2L, saved.getLong("version"))
        assertEquals("Tarde", saved.getString("nombre"))

        // Version 1 is no longer the stored one: the change is refused and the document is left as it was.
        assertEquals(409, (mutations.mutate(uid, "r1", routine + ("nombre" to "Noche")) as MutationResult.Rejected).statusCode)
        assertEquals("Tarde", document.get().await().getString("nombre"))
    }
}

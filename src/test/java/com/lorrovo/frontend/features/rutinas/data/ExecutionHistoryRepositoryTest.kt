/*
 * Checks that ExecutionHistoryRepository.loadPage merges finished runs from the local Room DAO
 * with finished run documents under usuarios/{uid}/ejecuciones in Firestore. The signed-in user
 * has one finished and one unfinished local run plus one server document, and a guest manager adds
 * a finished run of its own. The page must hold only the user's finished local run and the server
 * run, as a single complete page read from the server.
 */
package com.lorrovo.frontend.features.rutinas.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.core.auth.EmptySessionProvider
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ExecutionHistoryRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aPageJoinsFinishedLocalRunsAndServerRunsButNoGuestRuns() = runBlocking {
        // A real Auth account, so the repository reads Firestore documents under this user's uid.
        val uid = signInNewUser()
        val session = sessionOf(usuario(uid))
        val dao = RoomProvider.get(context).ejecucionDao()
        val own = EjecucionManager(dao, session)
        // The routine has one step, so a single advance finishes the run.
        val finished = own.iniciar(rutina(uid, pasos = listOf("Único"))).let { own.avanzar(it.ejecucionId, it) }
        own.iniciar(rutina(uid, nombre = "Sin terminar"))
        val guest = EjecucionManager(dao, EmptySessionProvider())
        guest.iniciar(rutina("catalogo-local", pasos = listOf("Único"))).let { guest.avanzar(it.ejecucionId, it) }
        FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("ejecuciones").document("servidor-1").set(
            mapOf(
                "estado" to "FINALIZADA",
                "ownerUid" to uid,
                "snapshot" to mapOf("id" to "r-servidor", "ownerUid" to uid, "nombre" to "Tarde"),
                "startedAt" to 1_000L,
                "completedAt" to 2_000L,
            )
        ).await()

        val page = ExecutionHistoryRepository(context, session).loadPage()

        assertEquals(setOf(finished.ejecucionId, "servidor-1"), page.entries.map { it.id }.toSet())
        // The routine name is taken from the document's snapshot map.
        assertEquals("Tarde", page.entries.single { it.id == "servidor-1" }.routine.nombre)
        assertFalse(page.hasMore)
        assertFalse(page.fromCache)
    }
}

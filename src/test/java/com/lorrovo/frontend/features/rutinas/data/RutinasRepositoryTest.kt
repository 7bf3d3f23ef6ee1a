/*
 * Exercises RutinasRepository with Room from RoomProvider, the FirebaseFirestore instance,
 * FirestoreRestMutations aimed at a FirestoreRestFake, and a ConnectivityMonitor driven by
 * setOnline. setUp gives every test a new REST fake, a newly signed-in user and an online network.
 * Routines are put on the server with seed, and serverCopy reads them back with Source.SERVER, so
 * a check cannot pass on a locally cached copy. The tests cover listing online and offline,
 * refused saves, duplication, state changes, archiving, and deletion with and without a run in
 * progress.
 */
package com.lorrovo.frontend.features.rutinas.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.network.ConnectivityMonitor
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.remote.FirestoreRestMutations
import com.lorrovo.frontend.features.rutinas.data.remote.MutationResult
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RutinasRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val database get() = RoomProvider.get(context)
    private lateinit var rest: FirestoreRestFake
    private lateinit var uid: String
    private lateinit var session: SessionProvider
    private lateinit var repository: RutinasRepository

    @Before
    fun setUp() = runBlocking {
        // Created first so its endpoint exists when the repository is built; tearDown stops it.
        rest = FirestoreRestFake()
        uid = signInNewUser()
        session = sessionOf(usuario(uid))
        // Each test starts online; the tests that need offline switch it themselves.
        setOnline(context, true)
        repository = RutinasRepository(
            database,
            FirebaseFirestore.getInstance(),
            FirestoreRestMutations(null, rest.endpoint, "demo-project"),
            session,
            ConnectivityMonitor(context),
        )
    }

    @After
    fun tearDown() = rest.close()

    private suspend fun serverCopy(id: String) = routineDocument(uid, id).get(Source.SERVER).await()

    @Test
    fun listsFromFirestoreOnlineAndFromTheCacheOffline() = runBlocking {
        val saved = rutina(uid, nombre = "Desayuno")
        seed(saved)

        val online = repository.listar() as RutinasResult.Success
        assertEquals(listOf("Desayuno"), online.value.map { it.nombre })
        assertFalse(online.fromCache)

        // The offline listing is expected to come from what the online listing stored locally,
        // with the steps in their saved order.
        setOnline(context, false)
        val offline = repository.listar() as RutinasResult.Success
        assertTrue(offline.fromCache)
        assertEquals(listOf(saved.id), offline.value.map { it.id })
        assertEquals(listOf("Levantarse", "Vestirse"), offline.value.single().actividades.single().pasos.map { it.nombre })
    }

    @Test
    fun listingAsGuestFails() = runBlocking {
        val guest = RutinasRepository(
            database, FirebaseFirestore.getInstance(), FirestoreRestMutations(null, rest.endpoint, "demo-project"),
            sessionOf(null), ConnectivityMonitor(context),
        )
        // A session with no user, in INVITADO mode, is expected to make listing fail.
        assertTrue(guest.listar() is RutinasResult.Failure)
    }

    @Test
    fun savePatchesFirestoreAndCachesTheRoutine() = runBlocking {
        val nueva = rutina(uid, nombre = "Noche")

        // The fake's 200 is expected back as the confirmation status.
        assertEquals(MutationResult.Confirmed(200), repository.guardar(nueva))

        assertEquals("Noche", serverCopy(nueva.id).getString("nombre"))
        assertNotNull(database.rutinaDao().buscar(nueva.id))
        // single() also checks that the save sent exactly one request.
        assertTrue(rest.requests.single().startsWith("PATCH usuarios/$uid/rutinas/${nueva.id}"))
    }

    @Test
    fun saveIsRefusedForAnotherOwnerAndOffline() = runBlocking {
        // A routine owned by another uid is rejected with 403 without a request, since requests is
        // still empty after both calls.
        val ajena = repository.guardar(rutina("otra-cuenta"))
        assertEquals(403, (ajena as MutationResult.Rejected).statusCode)

        setOnline(context, false)
        // Offline, the save returns Offline instead of reaching the endpoint.
        assertEquals(MutationResult.Offline, repository.guardar(rutina(uid)))
        assertTrue(rest.requests.isEmpty())
    }

    @Test
    fun anUncertainSaveThatNeverLandedIsReported() = runBlocking {
        // The fake logs the PATCH but answers 503 and writes nothing.
        rest.failWith = 503
        val nueva = rutina(uid)

        val result = repository.guardar(nueva)

        // The test expects Rejected with 404 rather than the 503, since the document never reached
        // the server, and no Room copy.
        assertEquals(404, (result as MutationResult.Rejected).statusCode)
        assertNull(database.rutinaDao().buscar(nueva.id))
    }

    @Test
    fun duplicateCreatesACopyWithNewIds() = runBlocking {
        val original = rutina(uid, nombre = "Desayuno")
        seed(original)

        assertEquals(MutationResult.Confirmed(200), repository.duplicar(original.id))

        val listed = (repository.listar() as RutinasResult.Success).value
        // single also checks that the listing holds exactly the original and one copy.
        val copy = listed.single { it.id != original.id }
        assertEquals("Copia de Desayuno", copy.nombre)
        // The copy gets new activity ids, not only a new routine id.
        assertTrue(copy.actividades.single().id != original.actividades.single().id)
    }

    @Test
    fun toggleSwitchesStateButNotOnArchivedRoutines() = runBlocking {
        val activa = rutina(uid)
        val archivada = rutina(uid, estado = EstadoRutina.ARCHIVADA)
        seed(activa)
        seed(archivada)

        // active = false is expected to store INACTIVA on the server.
        assertEquals(MutationResult.Confirmed(200), repository.cambiarEstado(activa.id, active = false))
        assertEquals("INACTIVA", serverCopy(activa.id).getString("estado"))

        val refused = repository.cambiarEstado(archivada.id, active = true)
        // An archived routine cannot be toggled (409); an unknown id gives 404.
        assertEquals(409, (refused as MutationResult.Rejected).statusCode)
        assertEquals(404, (repository.cambiarEstado("no-existe", true) as MutationResult.Rejected).statusCode)
    }

    @Test
    fun archiveMarksTheRoutineOnceOnly() = runBlocking {
        val activa = rutina(uid)
        seed(activa)

        assertEquals(MutationResult.Confirmed(200), repository.archivar(activa.id))
        assertEquals("ARCHIVADA", serverCopy(activa.id).getString("estado"))

        // A second archive is still Confirmed but sends nothing: only one request is logged in
        // total.
        assertEquals(MutationResult.Confirmed(200), repository.archivar(activa.id))
        assertEquals(1, rest.requests.size)
    }

    @Test
    fun deleteWhileARunIsActiveWaitsForTheRunToFinish() = runBlocking {
        val enUso = rutina(uid, pasos = listOf("Único paso"))
        seed(enUso)
        val manager = EjecucionManager(database.ejecucionDao(), session)
        // The started run keeps the routine in use.
        val run = manager.iniciar(enUso)

        // With a run in progress, the routine is only flagged pendienteEliminacion on the server.
        assertEquals(MutationResult.PendingDeletion, repository.eliminar(enUso.id))
        assertEquals(true, serverCopy(enUso.id).getBoolean("pendienteEliminacion"))

        // The only step, so this finishes the run; after it and a listing, the routine is gone
        // from the listing, the server and Room.
        manager.avanzar(run.ejecucionId, run)
        val listed = (repository.listar() as RutinasResult.Success).value
        assertTrue(listed.none { it.id == enUso.id })
        assertFalse(serverCopy(enUso.id).exists())
        assertNull(database.rutinaDao().buscar(enUso.id))
    }

    @Test
    fun deleteWithoutARunRemovesTheRoutine() = runBlocking {
        val libre = rutina(uid)
        seed(libre)
        // Listing first stores the routine in Room, so the final null check shows that eliminar
        // removed a cached row.
        repository.listar()

        assertEquals(MutationResult.Confirmed(200), repository.eliminar(libre.id))
        assertFalse(serverCopy(libre.id).exists())
        assertNull(database.rutinaDao().buscar(libre.id))
    }
}

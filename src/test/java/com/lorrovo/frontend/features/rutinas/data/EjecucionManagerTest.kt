/*
 * Drives EjecucionManager against the Room DAO from RoomProvider and checks both the values it
 * returns and the rows and events it stores. Each test builds a manager from that DAO and a
 * session made by sessionOf or EmptySessionProvider, so the session decides what the manager may
 * do. One test walks a single run through every transition. One checks that clearing guest runs
 * leaves owned runs alone. One checks that a tutor cannot start a run.
 */
package com.lorrovo.frontend.features.rutinas.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.frontend.core.auth.EmptySessionProvider
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class EjecucionManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks RoomProvider for the database again instead of keeping one DAO
     * for the test instance.
     */
    private val dao get() = RoomProvider.get(context).ejecucionDao()

    @Test
    fun runsARoutineThroughStartAdvancePauseResumeAndFinish() = runBlocking {
        // A random uid keeps runs that other tests leave in the same database out of
        // reanudar(uid).
        val uid = "usuario-${UUID.randomUUID()}"
        var notified = 0
        // The callback counts notifications: the asserts expect one on start and a second on
        // finish, and none on advance, pause, resume or going back.
        val manager = EjecucionManager(dao, sessionOf(usuario(uid))) { notified++ }
        // Activities are listed out of order: steps run by activity orden, then step orden.
        val base = rutina(uid, pasos = listOf("Vestirse"))
        // Resulting step order: "Abrir los ojos" (p-a), "Sentarse" (p-b), then "Vestirse" from the
        // base activity now at orden 1, three steps in all.
        val rutina = base.copy(
            actividades = listOf(
                base.actividades.single().copy(orden = 1),
                Actividad("primera", "Despertar", 0, pasos = listOf(Paso("p-b", "Sentarse", 1), Paso("p-a", "Abrir los ojos", 0))),
            )
        )

        var run = manager.iniciar(rutina)
        assertEquals("EN_CURSO", dao.buscar(run.ejecucionId)!!.estado)
        assertEquals(1, notified)

        // Moves from step 0 to 1, which puts step 0 in pasosConfirmados, as the resumed copy below
        // shows.
        run = manager.avanzar(run.ejecucionId, run)
        assertEquals(1, run.pasoActual)
        run = manager.pausar(run.ejecucionId, run)
        assertEquals("PAUSADA", dao.buscar(run.ejecucionId)!!.estado)

        // A paused run is offered again with its step and confirmed steps.
        val resumed = manager.reanudar(uid)!!
        assertEquals(run.ejecucionId, resumed.ejecucionId)
        assertEquals(1, resumed.pasoActual)
        assertEquals(setOf(0), resumed.pasosConfirmados)
        assertTrue(resumed.pausada)

        run = manager.reanudarEjecucion(resumed.ejecucionId, resumed)
        assertEquals("EN_CURSO", dao.buscar(run.ejecucionId)!!.estado)
        run = manager.retroceder(run.ejecucionId, run)
        assertEquals(0, run.pasoActual)

        // From step 0, the first two advances reach steps 1 and 2; the third, taken on the last
        // step, finishes the run.
        repeat(3) { run = manager.avanzar(run.ejecucionId, run) }
        assertTrue(run.finalizada)
        assertEquals("FINALIZADA", dao.buscar(run.ejecucionId)!!.estado)
        assertEquals(2, notified)
        // A finished run is no longer offered for resuming.
        assertNull(manager.reanudar(uid))
        // Events stored in the same millisecond have no fixed order, so they are compared sorted.
        assertEquals(
            listOf("INICIADA", "AVANCE", "PAUSA", "REANUDACION", "RETROCESO", "AVANCE", "AVANCE", "FINALIZADA").sorted(),
            dao.eventos(run.ejecucionId).map { it.tipo }.sorted(),
        )
    }

    @Test
    fun aGuestRunIsClearedAndOwnedRunsStay() = runBlocking {
        val guest = EjecucionManager(dao, EmptySessionProvider())
        // The owner string of the routine does not make the run a guest one; the
        // EmptySessionProvider session does, as esInvitado shows.
        val guestRun = guest.iniciar(rutina("catalogo-local"))
        val uid = "usuario-${UUID.randomUUID()}"
        val ownRun = EjecucionManager(dao, sessionOf(usuario(uid))).iniciar(rutina(uid))
        assertTrue(dao.buscar(guestRun.ejecucionId)!!.esInvitado)

        // Expected to delete the rows flagged esInvitado and keep the registered user's run.
        guest.limpiarInvitado()

        assertNull(dao.buscar(guestRun.ejecucionId))
        assertNotNull(dao.buscar(ownRun.ejecucionId))
    }

    @Test
    fun aTutorCannotRunARoutine() = runBlocking {
        val manager = EjecucionManager(dao, sessionOf(usuario("tutor-1", Rol.TUTOR)))
        // Expected to throw before storing anything, so nothing for tutor-1 waits to sync.
        val refused = runCatching { manager.iniciar(rutina("usuario-1")) }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
        assertFalse(dao.paraSincronizar("tutor-1").isNotEmpty())
    }
}

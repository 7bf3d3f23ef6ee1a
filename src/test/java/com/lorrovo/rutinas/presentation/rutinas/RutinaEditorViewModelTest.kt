/*
 * Tests RutinaEditorViewModel against a real RutinaRepositoryImpl on an in-memory Room database,
 * rebuilt for each test and closed after it. Robolectric runs a plain Application, so the app's
 * own application class is not used. The session is built by hand with no user signed in. The view
 * model works asynchronously, so tests poll its state with await, which keeps the main looper
 * running. The tests cover editing an existing routine, a double save of a new one, and a refused
 * save.
 */
package com.lorrovo.rutinas.presentation.rutinas

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.data.repository.RutinaRepositoryImpl
import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.security.data.EmailActionRepository
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RutinaEditorViewModelTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var database: RutinaDatabase
    private lateinit var repository: RutinaRepositoryImpl

    @Before
    fun setUp() {
        // In memory, so every test starts with no routines.
        database = Room.inMemoryDatabaseBuilder(context, RutinaDatabase::class.java).build()
        // Nobody signs in on this session, so rows are stored under the "guest" owner queried
        // below.
        val session = AccountSessionProvider(context, SensitiveActionPendingCleanup(database, EmailActionRepository()))
        repository = RutinaRepositoryImpl(database.rutinaDao(), session, database.cambioPendienteDao(), context)
    }

    /**
     * Closes the database so the next test's fresh one does not share it.
     */
    @After
    fun tearDown() = database.close()

    @Test
    fun savingAnExistingRoutineKeepsAllItsActivities() {
        // Version 4 and two activities, so the version bump and the untouched second activity can
        // both be checked.
        val original = runBlocking {
            repository.crear(
                Rutina(
                    id = "r1", tipo = TipoRutina.COPIA_PLANTILLA, nombre = "Mañana", estado = EstadoRutina.INACTIVA,
                    version = 4, dias = listOf(1, 3),
                    actividades = listOf(
                        Actividad("a1", "r1", "Higiene", 0, 10, listOf(
                            Paso("p1", "a1", "Lavarse la cara", 0, 2, "arasaac:1", "audio/cara.mp3"),
                            Paso("p2", "a1", "Cepillarse", 1, 3, "arasaac:2"),
                        )),
                        Actividad("a2", "r1", "Desayuno", 1, 15, listOf(
                            Paso("p3", "a2", "Servir leche", 0, 5, "arasaac:3"),
                        )),
                    ),
                ),
            )
        }
        val viewModel = RutinaEditorViewModel(repository)
        viewModel.open("r1")
        // open loads in the background; the state shows the id only once the load is done.
        await { viewModel.state.value.id == "r1" }
        // The steps field holds the first activity's step names joined by newlines, in their
        // stored order.
        assertEquals("Lavarse la cara\nCepillarse", viewModel.state.value.pasos)

        viewModel.updateNombre("Mañana tranquila")
        // Reorders the two kept steps and adds a third, new one.
        viewModel.updatePasos("Cepillarse\nLavarse la cara\nPeinarse")
        viewModel.save()
        // A second save before the first finishes must not write twice.
        viewModel.save()
        await { viewModel.state.value.saved }

        val saved = requireNotNull(runBlocking { repository.obtenerPorId("r1") })
        assertEquals("Mañana tranquila", saved.nombre)
        assertEquals(TipoRutina.COPIA_PLANTILLA, saved.tipo)
        assertEquals(EstadoRutina.INACTIVA, saved.estado)
        // 4 becomes 5: one bump, so the double save wrote once.
        assertEquals(original.version + 1, saved.version)
        assertEquals(original.fechaCreacion.toEpochMilli(), saved.fechaCreacion.toEpochMilli())
        assertEquals(listOf("a1", "a2"), saved.actividades.map { it.id })
        // Only the first activity's steps are edited; the second must come back equal, steps
        // included.
        assertEquals(original.actividades[1], saved.actividades[1])
        val higiene = saved.actividades[0]
        assertEquals(10, higiene.duracionEstimadaMinutos)
        assertEquals(listOf("Cepillarse", "Lavarse la cara", "Peinarse"), higiene.pasos.map { it.nombre })
        // Kept steps keep their id, pictogram, duration and audio; the new one gets the default pictogram.
        assertEquals(Paso("p2", "a1", "Cepillarse", 0, 3, "arasaac:2"), higiene.pasos[0])
        assertEquals(Paso("p1", "a1", "Lavarse la cara", 1, 2, "arasaac:1", "audio/cara.mp3"), higiene.pasos[1])
        assertEquals("local:default", higiene.pasos[2].pictogramaRef)
    }

    @Test
    fun aDoubleTapOnANewRoutineCreatesOneRoutine() {
        val viewModel = RutinaEditorViewModel(repository)
        // null opens an empty editor for a new routine.
        viewModel.open(null)
        viewModel.updateNombre("Noche")
        viewModel.updateActividad("Dormir")
        viewModel.updatePasos("Ponerse el pijama")
        viewModel.save()
        viewModel.save()
        await { viewModel.state.value.saved }
        val rows = runBlocking { database.rutinaDao().observarRutinas("guest").first() }
        // One row despite two saves: the second save did not create a second routine.
        assertEquals(1, rows.size)
    }

    @Test
    fun savingWithoutStepsIsRefused() {
        val viewModel = RutinaEditorViewModel(repository)
        viewModel.updateNombre("Noche")
        viewModel.updateActividad("Dormir")
        // No open call and no steps: the refusal is set during save itself, so it is read without
        // waiting.
        viewModel.save()
        assertEquals("Completá el nombre, una actividad y al menos un paso.", viewModel.state.value.error)
    }

    /**
     * Polls for up to 10 s, running queued main-looper work between checks, then fails with "timed
     * out".
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

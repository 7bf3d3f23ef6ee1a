/*
 * Opens a three-step routine through its execution link and drives the run screen through Compose
 * semantics. The routine is saved before launch, in the same database and session the app reads,
 * so the launched MainActivity finds it. The first two tests sign in a user whose profile carries
 * a linked tutor. The third runs as a guest. After the UI steps, the first test reads the stored
 * run and its event log straight from the DAOs. The second test also calls EjecucionViewModel
 * directly to time a step against a load.
 */
package com.lorrovo.rutinas.presentation.rutinas

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountRepositoryImpl
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.account.NativeTutorInvitations
import com.lorrovo.rutinas.data.account.TutorLinkTokenRepository
import com.lorrovo.rutinas.data.backend.HelpiBackendClient
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration
import com.lorrovo.rutinas.data.repository.RutinaRepositoryImpl
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.EstadoEjecucion
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoEvento
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.MainActivity
import com.lorrovo.rutinas.security.TutorCredentialStore
import com.lorrovo.stubs.NotificationApiServer
import dagger.hilt.android.EntryPointAccessors
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** A routine run opened from helpi://rutinas/ejecucion/<id>, as a reminder opens it. */
@RunWith(AndroidJUnit4::class)
class EjecucionDeepLinkTest {
    /**
     * An empty rule sets no content of its own. Its finders search whatever activity
     * ActivityScenario.launch has running.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()
    /**
     * Taken from the app's Hilt graph in setUp, so the repositories built here share state with
     * the launched activity.
     */
    private lateinit var session: AccountSessionProvider
    private lateinit var database: RutinaDatabase

    @Before
    fun setUp() {
        // Started before each test, ahead of any account work that goes through
        // NotificationApiClient.
        NotificationApiServer.start()
        val deps = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java)
        session = deps.session() as AccountSessionProvider
        database = deps.database()
    }

    @Test
    fun signedInUserRunsTheLinkedRoutineToTheEnd() {
        // Sign-in runs before the save, so the routine repository sees the signed-in session
        // rather than no user.
        val rutina = runBlocking {
            signInUserWithTutor()
            saveRoutine()
        }
        // use closes the scenario when the block ends, even if an assertion fails.
        ActivityScenario.launch<MainActivity>(executionLink(rutina.id)).use {
            awaitStep(1, "Lavarse las manos")
            // The active run exists only once step 1 shows. requireNotNull fails the test if the
            // link opened nothing.
            val ejecucionId = runBlocking { requireNotNull(database.ejecucionDao().obtenerActiva(rutina.id)).id }

            // Forward, back, forward again: the back step is what records the RETROCESO event
            // checked at the end.
            click("Siguiente")
            awaitStep(2, "Secarse las manos")
            click("Retroceder")
            awaitStep(1, "Lavarse las manos")
            click("Siguiente")
            awaitStep(2, "Secarse las manos")

            click("Pausar")
            awaitDescription("Estado de ejecución: Pausada")
            // Paused, the screen must not let the run advance.
            compose.onNodeWithText("Siguiente").assertIsNotEnabled()
            click("Reanudar")
            awaitDescription("Estado de ejecución: En curso")

            // With a linked tutor the skip asks first; Cancelar leaves the step as it is.
            click("Omitir paso")
            compose.onNodeWithText("¿Estás seguro?").assertExists()
            // Dialog buttons are tapped without a scroll, unlike the screen's buttons.
            compose.onNodeWithText("Cancelar").performClick()
            awaitStep(2, "Secarse las manos")
            click("Omitir paso")
            // The second skip confirms, so step 2 is left and step 3 shows.
            compose.onNodeWithText("Saltear").performClick()
            awaitStep(3, "Guardar la toalla")

            click("Finalizar")
            awaitDescription("Rutina finalizada")
            compose.onNodeWithContentDescription("Estado de ejecución: Finalizada").assertExists()

            // The UI result alone is not enough: the run must be stored as finished, with its
            // events.
            runBlocking {
                val stored = requireNotNull(database.ejecucionDao().observar(ejecucionId).first())
                assertEquals(EstadoEjecucion.FINALIZADA, stored.estado)
                val tipos = database.registroEventoDao().obtenerPorEjecucion(ejecucionId).map { it.tipo }
                // containsAll checks only presence, not order, so other event types in the log do
                // not fail it.
                assertTrue(tipos.toString(), tipos.containsAll(listOf(TipoEvento.INICIO, TipoEvento.RETROCESO,
                    TipoEvento.PAUSA, TipoEvento.REANUDACION, TipoEvento.OMISION, TipoEvento.FINALIZACION)))
                // Exactly one: the cancelled skip must have written no OMISION.
                assertEquals(1, tipos.count { it == TipoEvento.OMISION })
            }
        }
    }

    @Test
    fun stepsAskedForInQuickSuccessionOrDuringALoadRunInTurn() {
        // The second routine is only used for the load started from the view model below.
        val (rutina, otra) = runBlocking {
            signInUserWithTutor()
            saveRoutine() to saveRoutine()
        }
        ActivityScenario.launch<MainActivity>(executionLink(rutina.id)).use { scenario ->
            awaitStep(1, "Lavarse las manos")
            // The second tap comes before the first step is stored; it goes on from where the first one ends.
            compose.onNodeWithText("Siguiente").performScrollTo().performClick().performClick()
            awaitStep(3, "Guardar la toalla")
            // A step asked for while another routine's run is still loading applies to that run once loaded.
            lateinit var viewModel: EjecucionViewModel
            scenario.onActivity {
                viewModel = ViewModelProvider(it)[EjecucionViewModel::class.java]
                // cargar and avanzar run in the same main-thread block, so the advance is asked
                // for before the load can answer.
                viewModel.cargar(otra.id)
                viewModel.avanzar()
            }
            compose.waitUntil(10_000) {
                // The load's answer comes back through the main looper, which no frame runs here.
                ShadowLooper.idleMainLooper()
                // A new run starts at index 0. One advance applied to it gives 1. A different
                // value or rutinaId means the advance was lost or went to the previous run.
                viewModel.ejecucion.value.let { it?.rutinaId == otra.id && it.pasoActualIndex == 1 }
            }
        }
    }

    @Test
    fun guestRunCannotBePausedSinceItCannotBeResumed() {
        // No sign-in here, so the run belongs to a guest.
        val rutina = runBlocking { saveRoutine() }
        ActivityScenario.launch<MainActivity>(executionLink(rutina.id)).use {
            awaitStep(1, "Lavarse las manos")
            compose.onNodeWithText("Pausar").performScrollTo().assertIsNotEnabled()
            compose.onNodeWithText("Reanudar").assertIsNotEnabled()
            // Without a tutor the skip needs no confirmation.
            click("Omitir paso")
            awaitStep(2, "Secarse las manos")
            // The skip moved the run on without a dialog, and the run can still advance from step
            // 2.
            compose.onNodeWithText("Siguiente").assertIsEnabled()
        }
    }

    /**
     * Builds the repository with the same dependencies the app gives it, on the app's session and
     * database.
     */
    private suspend fun signInUserWithTutor() {
        val api = NotificationApiClient()
        val accounts = AccountRepositoryImpl(
            session, database, TutorCredentialStore(database), TutorLinkTokenRepository(),
            NativeTutorInvitations(api), HelpiBackendClient(), NotificationDeviceRegistration(app, session, api),
            EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java).credentialKeys(), app,
        )
        // A random address keeps each call from colliding with an account registered earlier in
        // the same run.
        val email = "lucia-${UUID.randomUUID()}@example.com"
        accounts.register("Lucía", email, "secreto1", Rol.USUARIO, "tutor123")
        val uid = requireNotNull(session.usuarioActual()).uid
        // The link as the server writes it once a tutor's invitation is accepted.
        FirebaseFirestore.getInstance().collection("usuarios").document(uid)
            .update("tutorVinculadoUid", "tutor-$uid").await()
        // Signing in again reloads the profile, and the assertion below proves it now carries the
        // tutor link.
        accounts.signIn(email, "secreto1")
        assertNotNull(session.usuarioActual()?.tutorVinculadoUid)
    }

    private suspend fun saveRoutine(): Rutina {
        // Ids are derived from this one: with id "x" the activity is "x-a" and the steps "x-p0" to
        // "x-p2", in orden 0 to 2.
        val id = UUID.randomUUID().toString()
        val pasos = listOf("Lavarse las manos", "Secarse las manos", "Guardar la toalla").mapIndexed { orden, nombre ->
            Paso("$id-p$orden", "$id-a", nombre, orden, pictogramaRef = "local:default")
        }
        // salteoHabilitado is true, which the tests' skip taps run against.
        val rutina = Rutina(
            id = id, tipo = TipoRutina.PERSONALIZADA, nombre = "Lavado de manos", salteoHabilitado = true,
            actividades = listOf(Actividad("$id-a", id, "Baño", 0, pasos = pasos)),
        )
        return RutinaRepositoryImpl(database.rutinaDao(), session, database.cambioPendienteDao(), app).crear(rutina)
    }

    /**
     * ACTION_VIEW with the helpi URI, aimed explicitly at MainActivity so no intent resolution is
     * needed.
     */
    private fun executionLink(rutinaId: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("helpi://rutinas/ejecucion/$rutinaId"), app, MainActivity::class.java)

    private fun click(label: String) {
        // Scrolled first because performClick sends a touch, which needs the node on screen.
        compose.onNodeWithText(label).performScrollTo().performClick()
    }

    private fun awaitDescription(description: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * The 3 is the step count saveRoutine writes. The step counter is waited for, then the node
     * described "Paso actual" must read exactly [nombre].
     */
    private fun awaitStep(numero: Int, nombre: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Paso $numero de 3").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Paso actual").assertTextEquals(nombre)
    }
}

/*
 * Checks that a routine run finished locally is uploaded by ExecutionNotificationSync and then
 * shows as confirmed in the execution history. The pieces are wired by hand. An in-memory
 * RutinaDatabase serves only the session's pending-action cleanup, and the session is set to the
 * new user as USUARIO. The sync is activated before the run exists. The run itself is stored
 * through RoomProvider's database by EjecucionManager. synchronize() is called directly, and
 * afterwards the run must be in Firestore with estado FINALIZADA.
 */
package com.lorrovo.rutinas.data.notifications

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.ExecutionHistoryRepository
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.rutina
import com.lorrovo.frontend.features.rutinas.data.sessionOf
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.frontend.features.rutinas.data.usuario
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.security.data.EmailActionRepository
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup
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
class ExecutionNotificationSyncTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aCompletedRunAppearsInTheExecutionHistory() = runBlocking {
        // The stub API has to be up before NotificationApiClient is used by the sync.
        NotificationApiServer.start()
        val uid = signInNewUser()
        // An in-memory database, used only by SensitiveActionPendingCleanup. Routine runs go
        // through RoomProvider instead.
        val database = Room.inMemoryDatabaseBuilder(context, RutinaDatabase::class.java).build()
        val session = AccountSessionProvider(context, SensitiveActionPendingCleanup(database, EmailActionRepository()))
        // Without a USUARIO session the sync would have no uid to upload under.
        session.update(UsuarioSesion(uid, Rol.USUARIO))
        val sync = ExecutionNotificationSync(context, session, NotificationApiClient()).apply { activate() }
        // The frontend features use their own session object, built for the same uid.
        val frontendSession = sessionOf(usuario(uid))
        val routine = rutina(uid, pasos = listOf("Camisa"))
        val runs = EjecucionManager(RoomProvider.get(context).ejecucionDao(), frontendSession)
        // The routine has one step, so one avanzar after iniciar takes the run past its last step.
        // The run then reads FINALIZADA, as asserted below.
        val run = runs.iniciar(routine).let { runs.avanzar(it.ejecucionId, it) }

        // Called directly and awaited, rather than waiting for any background trigger.
        sync.synchronize()

        // Runs are stored at usuarios/{uid}/ejecuciones/{ejecucionId}.
        val stored = FirebaseFirestore.getInstance().collection("usuarios").document(uid)
            .collection("ejecuciones").document(run.ejecucionId).get().await()
        assertEquals("FINALIZADA", stored.getString("estado"))
        // single() requires the history to hold only this run.
        val entry = ExecutionHistoryRepository(context, frontendSession).loadPage().entries.single()
        assertEquals(run.ejecucionId, entry.id)
        // CONFIRMED is expected only because synchronize has already uploaded the run.
        assertEquals(ExecutionSyncState.CONFIRMED, entry.syncState)
        assertEquals("Mañana", entry.routine.nombre)
    }
}

/*
 * Sets a USUARIO session and finishes a run locally before any token arrives, so the registration
 * work has a signed-in user and an unsynced run. onNewToken is called on a real service instance.
 * BackgroundWork.runUnique then executes the unique work and returns WorkInfo entries, the last of
 * which must be SUCCEEDED. Afterwards Firestore must hold the device document, a time zone in the
 * default settings document and the uploaded run.
 */
package com.lorrovo.rutinas.data.notifications

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.rutina
import com.lorrovo.frontend.features.rutinas.data.sessionOf
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.frontend.features.rutinas.data.usuario
import com.lorrovo.rutinas.BackgroundWork
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.stubs.NotificationApiServer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.ConscryptMode

/** A new push token enqueues NotificationRegistrationWorker: clock sync, device registration, execution sync. */
@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class NotificationRegistrationWorkerTest {
    /**
     * The real application, so the Hilt entry points and WorkManager setup come from production
     * code.
     */
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aNewTokenRegistersTheDeviceAndSyncsAFinishedRun() = runBlocking {
        // The stub API must be listening before the worker makes its calls.
        NotificationApiServer.start()
        val uid = signInNewUser()
        // Taken only to read the deviceId the registration uses as its document key.
        val dependencies = EntryPointAccessors.fromApplication(app, NotificationRegistrationDependencies::class.java)
        val session = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java).session()
        (session as AccountSessionProvider).update(UsuarioSesion(uid, Rol.USUARIO))
        val frontendSession = sessionOf(usuario(uid))
        val routine = rutina(uid, pasos = listOf("Camisa"))
        val runs = EjecucionManager(RoomProvider.get(app).ejecucionDao(), frontendSession)
        // With one step, a single avanzar finishes the run, so it is waiting to be synced.
        val run = runs.iniciar(routine).let { runs.avanzar(it.ejecucionId, it) }

        // The string passed here only triggers the work. The stored token is compared below with
        // FirebaseMessaging's current token, not with this value.
        Robolectric.setupService(RoutineNotificationMessagingService::class.java).onNewToken("token-nuevo")
        // Executes the work enqueued under this unique name and waits for its outcome.
        val infos = BackgroundWork.runUnique(app, "notification-device-registration")

        assertEquals(WorkInfo.State.SUCCEEDED, infos.last().state)
        val user = FirebaseFirestore.getInstance().collection("usuarios").document(uid)
        val device = user.collection("notification_devices").document(dependencies.devices().deviceId).get().await()
        assertEquals(FirebaseMessaging.getInstance().token.await(), device.getString("fcmToken"))
        // Only the presence of timeZone is checked, since its value depends on the machine's zone.
        assertNotNull(user.collection("notification_settings").document("default").get().await().getString("timeZone"))
        // Shows the worker's execution sync step uploaded the run finished above.
        assertEquals("FINALIZADA", user.collection("ejecuciones").document(run.ejecucionId).get().await().getString("estado"))
    }
}

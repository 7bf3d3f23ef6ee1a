/*
 * Drives the routine sync worker end to end for a freshly signed-in user. A routine written
 * straight to Firestore stands for one made on another device, and a routine created through the
 * repository leaves a pending change in Room. Running the unique "routine-sync" work must push the
 * local routine with its owner uid and empty the pending-change queue. It must also pull the
 * remote routine, its activity and its step into Room. The session is updated first because the
 * repository is built with that same session provider.
 */
package com.lorrovo.rutinas.data.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.features.rutinas.data.signInNewUser
import com.lorrovo.rutinas.BackgroundWork
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.repository.RutinaRepositoryImpl
import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A routine change queues SyncWorker, which pushes it to Firestore and pulls the owner's routines into Room. */
@RunWith(AndroidJUnit4::class)
class SyncWorkerTest {
    private val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()

    @Test
    fun aSavedRoutineIsPushedAndARemoteOneIsPulled() = runBlocking {
        val uid = signInNewUser()
        val dependencies = EntryPointAccessors.fromApplication(app, SyncWorkerDependencies::class.java)
        (dependencies.session() as AccountSessionProvider).update(UsuarioSesion(uid, Rol.USUARIO))
        val database = dependencies.database()
        val routines = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("rutinas")
        // Made on another device: only in Firestore.
        routines.document("tarde").set(
            mapOf(
                "id" to "tarde", "tipo" to "PERSONALIZADA", "nombre" to "Tarde", "dias" to listOf(1L, 2L),
                "horaInicio" to "17:00", "estado" to "ACTIVA", "version" to 3L,
                "actividades" to listOf(
                    mapOf("id" to "t-a1", "nombre" to "Merendar", "orden" to 0L,
                        "pasos" to listOf(mapOf("id" to "t-p1", "nombre" to "Lavar manos", "orden" to 0L))),
                ),
            )
        ).await()

        // crear stores the routine locally and records a pending change, which gives the sync
        // something to push; the assertion on obtenerPendientes later proves that change was
        // consumed.
        RutinaRepositoryImpl(database.rutinaDao(), dependencies.session(), database.cambioPendienteDao(), app).crear(
            Rutina(
                id = "manana", tipo = TipoRutina.PERSONALIZADA, nombre = "Mañana", dias = listOf(1, 3), horaInicio = "08:30",
                actividades = listOf(
                    Actividad("m-a1", "manana", "Vestirse", 0, pasos = listOf(Paso("m-p1", "m-a1", "Camisa", 0, pictogramaRef = "local:camisa"))),
                ),
            )
        )
        // The work is run by its unique name, and the last of the returned infos is taken as the
        // outcome.
        val infos = BackgroundWork.runUnique(app, "routine-sync")

        assertEquals(WorkInfo.State.SUCCEEDED, infos.last().state)
        val pushed = routines.document("manana").get().await()
        assertEquals("Mañana", pushed.getString("nombre"))
        assertEquals(uid, pushed.getString("ownerUid"))
        // An empty queue shows the push was accepted and its pending change cleared.
        assertTrue(database.cambioPendienteDao().obtenerPendientes().isEmpty())
        val pulled = database.rutinaDao().obtenerRutina("tarde")!!
        assertEquals("Tarde", pulled.nombre)
        // The pulled routine is tied to the signed-in uid although the remote document carries no
        // owner field.
        assertEquals(uid, pulled.usuarioId)
        assertEquals(listOf(1, 2), pulled.dias)
        // single requires exactly one activity and one step, so a pull that duplicated nested
        // items would fail here.
        val activity = database.rutinaDao().obtenerActividades("tarde").single()
        assertEquals("Lavar manos", database.rutinaDao().obtenerPasos(activity.id).single().nombre)
    }
}

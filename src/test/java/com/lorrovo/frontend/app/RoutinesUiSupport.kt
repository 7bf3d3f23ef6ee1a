package com.lorrovo.frontend.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lorrovo.frontend.features.rutinas.data.setOnline
import com.lorrovo.rutinas.presentation.MainActivity
import com.lorrovo.rutinas.presentation.cuenta.AccountViewModel
import com.lorrovo.stubs.NotificationApiServer
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** MainActivity driven by hand (clock not auto-advancing), as a guest or as a USUARIO signed in through the app. */
class RoutinesUi(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    var uid = ""

    fun rutinas() = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("rutinas")

    /** The owner's routines as the server holds them. */
    fun stored() = rutinas().get(Source.SERVER).result.documents

    fun stored(nombre: String) = stored().single { it.getString("nombre") == nombre }

    /** An account made on the Auth stand-in with its usuarios/{uid} profile; [seed] writes what it already has. */
    fun account(seed: RoutinesUi.() -> Unit = {}): String {
        val email = "rutinas-${UUID.randomUUID()}@example.com"
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secreto1").result.user!!.uid
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().collection("usuarios").document(uid).set(
            mapOf("rol" to "USUARIO", "displayName" to "Ana", "email" to email, "emailVerified" to false,
                "tutorVinculadoUid" to null, "usuarioACargoUid" to null),
        ).result
        seed()
        return email
    }

    /** A routine as the server stores it: one activity whose steps are [pasos]. */
    fun routine(nombre: String, vararg pasos: String, extra: Map<String, Any?> = emptyMap()): String {
        val id = UUID.randomUUID().toString()
        rutinas().document(id).set(
            mapOf("id" to id, "ownerUid" to uid, "tipo" to "PERSONALIZADA", "nombre" to nombre, "dias" to listOf(1L, 3L),
                "horaInicio" to "08:00", "estado" to "ACTIVA", "version" to 1L, "actividades" to listOf(
                    mapOf("id" to "$id-a", "nombre" to nombre, "orden" to 0L, "pasos" to pasos.mapIndexed { i, paso ->
                        mapOf("id" to "$id-$i", "nombre" to paso, "orden" to i.toLong())
                    }),
                )) + extra,
        ).result
        return id
    }

    /** Opens the app; with [email] signs in through the activity's AccountViewModel and waits for the own list. */
    fun launch(email: String? = null) {
        NotificationApiServer.start()
        online(true)
        FirebaseAuth.getInstance().signOut()
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        if (email != null) {
            scenario.onActivity { ViewModelProvider(it)[AccountViewModel::class.java].signIn(email, "secreto1") }
            waitFor("Crear rutina")
        }
    }

    /** The device's network as ConnectivityMonitor reads it: with or without internet. */
    fun online(internet: Boolean) = setOnline(ApplicationProvider.getApplicationContext(), internet)

    fun settle(ms: Long = 500) {
        // Changes made outside a composition are sent by hand: Compose's own sender stalls after a JVM's first test.
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(ms)
        ShadowLooper.idleMainLooper()
    }

    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            settle(100)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what in\n" + compose.onRoot().printToString(Int.MAX_VALUE) }
            Thread.sleep(20)
        }
    }

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = until(text) { shown(text) }

    /** Clicks the one node showing [text], once screens in transition have gone. */
    fun tap(text: String) {
        until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text).performClick()
        settle()
    }
}

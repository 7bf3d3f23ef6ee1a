package com.lorrovo.frontend.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.presentation.MainActivity
import com.lorrovo.rutinas.presentation.cuenta.AccountViewModel
import com.lorrovo.stubs.NotificationApiServer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Locale
import java.util.UUID

/** Drives MainActivity's screens with the paused Compose clock. */
internal class RunScreen(val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val session get() = EntryPointAccessors.fromApplication(context, AccountWorkerDependencies::class.java).session()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> {
        compose.mainClock.autoAdvance = false
        return ActivityScenario.launch<MainActivity>(intent).also { settle(1_000) }
    }

    fun settle(ms: Long = 200) {
        // State written since the last frame (a click, a callback) reaches Compose through the main looper, so the
        // looper runs first and the frames below then draw it.
        shadowOf(Looper.getMainLooper()).idle()
        // Changes made outside a composition are sent by hand too: Compose's own sender stalls after a JVM's first test.
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps the clock until [condition] holds; the app's data work runs on its own threads. */
    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "Timed out waiting for $what; screen:\n" + compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
            }
            settle()
            Thread.sleep(20)
        }
    }

    fun shows(node: SemanticsMatcher) = compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    fun shows(text: String) = shows(hasText(text))

    /** Waits for [node], scrolling the lists down meanwhile (performScrollToNode never ends on a paused clock). */
    fun see(node: SemanticsMatcher) = until("$node") {
        shows(node) || compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy)).fetchSemanticsNodes()
            .forEach { it.config[SemanticsActions.ScrollBy].action?.invoke(0f, 500f) }.let { false }
    }
    fun see(text: String) = see(hasText(text))

    fun tap(node: SemanticsMatcher) {
        see(node)
        // Clicks through the node's OnClick action: touches injected on the paused clock can be lost, and
        // performScrollTo can spin forever there.
        compose.onAllNodes(node).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle(800)
    }
    // A disabled node keeps its OnClick action in the tree, so only an enabled one is clicked.
    fun tap(text: String) = tap(hasText(text) and hasClickAction() and isEnabled())

    fun type(label: String, text: String) {
        // A disabled field (e.g. while an image is imported) has no SetText action: it is awaited.
        see(hasSetTextAction() and hasText(label))
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        settle()
    }

    /** The screen's last TextToSpeech engine, reported ready (the voice is the one [offlineSpanishVoice] adds). */
    fun speech(): ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
    fun speechReady(): ShadowTextToSpeech =
        speech().also {
            it.onInitListener.onInit(TextToSpeech.SUCCESS)
            settle()
        }

    /** Answers the screen's image picker (ActivityResult OpenDocument) with a content URI to [bytes], by default a PNG. */
    fun pickImage(
        scenario: ActivityScenario<MainActivity>,
        side: Int = 64,
        bytes: ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray(),
    ) {
        val uri = Uri.parse("content://media/external/images/media/${UUID.randomUUID()}")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            check(picker.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "no picker: ${picker.intent}" }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        settle()
    }

    /** The intent a notification opens: its payload in the `notification_data` Bundle, as NextRoutineReminders builds it. */
    fun notificationIntent(uid: String, type: String, resourceId: String, executionId: String? = null): Intent =
        Intent(context, MainActivity::class.java).putExtra("notification_data", Bundle().apply {
            putString("schemaVersion", "1")
            putString("eventId", UUID.randomUUID().toString())
            putString("eventType", type)
            putString("recipientUid", uid)
            putString("ownerUid", uid)
            putString("resourceId", resourceId)
            putString("resourceRevision", "1")
            putString("expiresAt", Instant.now().plusSeconds(600).toString())
            putString("destination", "routines")
            putString("title", "Tu rutina esta por comenzar")
            putString("body", "La rutina comienza en 10 minutos.")
            executionId?.let { putString("executionId", it) }
        })

    /** Delivers [intent] to the running activity as a new intent (onNewIntent). */
    fun deliver(scenario: ActivityScenario<MainActivity>, intent: Intent) {
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        settle()
    }

    /** A USUARIO made on the Auth stand-in with its profile, signed in by the activity's own AccountViewModel. */
    fun signInUsuario(scenario: ActivityScenario<MainActivity>): String {
        NotificationApiServer.start()
        val email = "run-${UUID.randomUUID()}@example.com"
        val uid = runBlocking {
            val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD).await().user!!.uid
            FirebaseFirestore.getInstance().collection("usuarios").document(uid).set(
                mapOf("rol" to "USUARIO", "displayName" to "Lucía", "email" to email, "emailVerified" to false,
                    "tutorVinculadoUid" to null, "usuarioACargoUid" to null),
            ).await()
            uid
        }
        scenario.onActivity { ViewModelProvider(it)[AccountViewModel::class.java].signIn(email, PASSWORD) }
        until("the sign-in of $email") { session.usuarioActual()?.uid == uid }
        // The shell resets its routes once it sees the new identity and the profile's name.
        see("Hola, Lucía")
        settle(3_000)
        return uid
    }

    companion object {
        const val PASSWORD = "Secreto123!"

        /** The only kind of voice the app reads aloud with. */
        fun offlineSpanishVoice() = ShadowTextToSpeech.addVoice(
            Voice("es-ar-local", Locale("es", "AR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()),
        )
    }
}

package com.lorrovo.rutinas.presentation.cuenta

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovo.rutinas.HelpiRutinasApp
import com.lorrovo.rutinas.data.account.AccountRepositoryImpl
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.account.NativeTutorInvitations
import com.lorrovo.rutinas.data.account.TutorLinkTokenRepository
import com.lorrovo.rutinas.data.backend.HelpiBackendClient
import com.lorrovo.rutinas.data.backend.NotificationApiClient
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration
import com.lorrovo.rutinas.data.sync.AccountWorkerDependencies
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.MainActivity
import com.lorrovo.rutinas.security.TutorCredentialStore
import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.stubs.NotificationApiServer
import dagger.hilt.android.EntryPointAccessors
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Drives the Cuenta tab of the running app (MainActivity) with the Compose clock advanced by hand, as the app never
 * idles with the auto-advancing clock. Shared by the account UI tests.
 */
class AccountUi(val compose: ComposeTestRule) {
    val app: HelpiRutinasApp = ApplicationProvider.getApplicationContext()
    private val deps = EntryPointAccessors.fromApplication(app, AccountWorkerDependencies::class.java)
    val session = deps.session() as AccountSessionProvider
    val database = deps.database()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** The app's own account repository, on the app's singletons (for setting up accounts before the UI). */
    val accounts by lazy {
        val api = NotificationApiClient()
        AccountRepositoryImpl(
            session, database, TutorCredentialStore(database), TutorLinkTokenRepository(), NativeTutorInvitations(api),
            HelpiBackendClient(), NotificationDeviceRegistration(app, session, api), deps.credentialKeys(), app,
        )
    }

    init {
        NotificationApiServer.start()
        // The Auth stand-in lives for the whole test JVM: a user left signed in by an earlier test is not this one's.
        FirebaseAuth.getInstance().signOut()
    }

    /** A new account of [rol] (password "secreto1", tutor password "tutor123"), signed in; returns its e-mail. */
    fun signUp(rol: Rol = Rol.USUARIO, name: String = "Lucía"): String {
        val email = "${rol.name.lowercase()}-${UUID.randomUUID()}@example.com"
        runBlocking { accounts.register(name, email, "secreto1", rol, "tutor123") }
        return email
    }

    /** Starts the app from the launcher and opens the Cuenta tab. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): AccountUi {
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(intent)
        settle()
        tab()
        return this
    }

    /**
     * Taps the Cuenta tab (again: back to the account home, with a refresh). The tab opens a new account entry that
     * fades in over the old one (700 ms of frames), both showing a home meanwhile: a tap then may land on the old one
     * and be lost with it. So this waits for frames, not wall time (a slow machine runs fewer), until one home is left.
     */
    fun tab() {
        compose.onNode(hasText("Cuenta") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        var frames = 0
        until("the account home alone") {
            frames++ >= 12 && compose.onAllNodesWithText("Tu espacio").fetchSemanticsNodes().size == 1
        }
    }

    /** The view model the screen uses. */
    fun vm(): AccountViewModel {
        var vm: AccountViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[AccountViewModel::class.java] }
        return vm!!
    }

    /**
     * Lets frames, the main looper and the app's background work run for [ms]. Each round first sends the snapshot
     * changes made outside a composition (a click's state write): Compose sends them from a process-wide job started
     * once, which stalls after the first test of a JVM (Robolectric resets the main looper between tests), so later
     * tests' taps would go unseen until something else happened to send them.
     */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        do {
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits (frames running) until [condition] holds. */
    fun until(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what in ${texts()}" }
            settle(100)
        }
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] is on screen. */
    fun await(text: String, substring: Boolean = false) = until("\"$text\"") { shows(text, substring) }

    /** Every text on screen (for failure messages: the test library's own tree print is very slow here). */
    fun texts(): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::walk)
        return compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::walk)
    }

    /**
     * Taps the one node showing [text], by its click action: a touch would need it scrolled into view first, and
     * scrolling animates, which never ends with the clock advanced by hand.
     */
    fun click(text: String) {
        val count = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
        check(count == 1) { "$count nodes show \"$text\" in ${texts()}" }
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Taps the one node described as [description] (an icon button), by its click action. */
    fun clickDescribed(description: String) {
        compose.onNode(androidx.compose.ui.test.hasContentDescription(description)).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String) {
        compose.onNodeWithText(label).performTextReplacement(value)
        settle(200)
    }
}

package com.lorrovo.rutinas.presentation.cuenta

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.rutinas.domain.port.Rol
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/** A signed-in account of [rol] with a verified Gmail address, as the tutor link needs; returns the address. */
fun AccountUi.verifiedGmail(rol: Rol, name: String): String = runBlocking {
    val email = "${name.lowercase()}${UUID.randomUUID().toString().take(8)}@gmail.com"
    accounts.register(name, email, "secreto1", rol, "tutor123")
    FirebaseAuth.getInstance().currentUser!!.sendEmailVerification().await()
    FirebaseAuth.openLink(FirebaseAuth.outbox.last { it.email == email }.link)
    accounts.signIn(email, "secreto1")
    email
}

fun AccountUi.signIn(email: String) = runBlocking { accounts.signIn(email, "secreto1") }

/** A TUTOR "Tomas" and a USUARIO "Ana" linked by the app's invitation; Ana stays signed in. Returns both addresses. */
fun AccountUi.linked(): Pair<String, String> {
    val tutor = verifiedGmail(Rol.TUTOR, "Tomas")
    val user = verifiedGmail(Rol.USUARIO, "Ana")
    signIn(tutor)
    val link = runBlocking { accounts.createInvitation(user) }
    signIn(user)
    runBlocking { accounts.acceptInvitation(link) }
    return tutor to user
}

/** Waits until a clickable [text] shows, then taps the last one (a dialog's button over the screen's). */
fun AccountUi.tap(text: String) {
    val button = hasText(text) and hasClickAction()
    until("\"$text\" to tap") { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
    // A click action, not a touch: scrolling to the node never ends with the clock held.
    compose.onAllNodes(button).let { it[it.fetchSemanticsNodes().size - 1] }.performSemanticsAction(SemanticsActions.OnClick)
    settle()
}

/** Waits until [text] shows (as part of a text), failing with what shows instead. */
fun AccountUi.sees(text: String) = await(text, substring = true)

/**
 * Opens the account [section] until its [marker] shows: taps the section's row whenever the home shows it (a tap can be
 * undone by a reset of the home), and otherwise waits, as the marker may show only once the account has loaded.
 */
fun AccountUi.open(section: String, marker: String) = until("$section open") {
    if (!shows(marker, substring = true) && compose.onAllNodes(hasText(section) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) {
        tap(section)
    }
    shows(marker, substring = true)
}

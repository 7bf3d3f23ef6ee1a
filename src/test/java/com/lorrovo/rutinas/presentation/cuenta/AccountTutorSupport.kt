package com.lorrovo.rutinas.presentation.cuenta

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

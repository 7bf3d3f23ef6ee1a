// Stand-in for the app's own backend, the notification API (the /v1/... routes of
// com.lorrovo.rutinas.data.backend.NotificationApiClient), which cannot be had here: an HTTPS server on this machine's
// loopback, on a free port, doing the work on the in-process Cloud Firestore stand-in and checking each Bearer ID token
// with the Firebase Auth stand-in. start() points the app at it (the system property URL_PROPERTY, which
// NotificationApiClient reads over BuildConfig.NOTIFICATION_API_URL) and makes this JVM trust its certificate, which it
// makes with the JDK's keytool, so the client's https check stays.
package com.lorrovo.stubs

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.Date
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NotificationApiServer {
    /** The setting that points NotificationApiClient at a server other than BuildConfig.NOTIFICATION_API_URL. */
    const val URL_PROPERTY = "helpi.notificationApiUrl"

    private var url: String? = null
    /** Results of the operations done, by "uid route operationId", so a retried operation gets the same answer. */
    private val done = HashMap<String, JSONObject>()
    private val db get() = FirebaseFirestore.getInstance()
    private val users get() = db.collection("usuarios")

    private class ApiError(val status: Int, message: String) : Exception(message)

    private fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

    /**
     * Starts the server once per JVM and returns its base URL, https://localhost:<port>. The JDK's TLS can't run
     * over Robolectric's Conscrypt provider: a Robolectric test that reaches the server needs @ConscryptMode(OFF).
     */
    @Synchronized
    fun start(): String = url ?: run {
        check(Security.getProvider("Conscrypt") == null) { "Annotate the test with @ConscryptMode(ConscryptMode.Mode.OFF)." }
        val password = UUID.randomUUID().toString().toCharArray()
        val keys = selfSignedKeyStore(password)
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("api", keys.getCertificate("api"))
        }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(
            KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/v1/") { handle(it) }
        server.start()
        "https://localhost:${server.address.port}".also {
            url = it
            System.setProperty(URL_PROPERTY, it)
        }
    }

    /** A key pair and a certificate for "localhost", valid two days, made by the JDK's keytool. */
    private fun selfSignedKeyStore(password: CharArray): KeyStore {
        val file = File.createTempFile("notification-api", ".p12").apply { delete(); deleteOnExit() }
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "api",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            if (exchange.requestMethod != "POST") fail(405, "Only POST.")
            val claims = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?.let { FirebaseAuth.verifyIdToken(it) } ?: fail(401, "Missing or invalid ID token.")
            val body = exchange.requestBody.use { it.readBytes() }
            if (body.size > 262_144) fail(413, "Request too large.")
            val input = JSONObject(String(body))
            val key = "${claims["sub"]} ${exchange.requestURI.path} ${input.optString("operationId")}"
            val result = synchronized(done) { done[key] } ?: route(exchange.requestURI.path, claims, input).also {
                if (input.has("operationId")) synchronized(done) { done[key] = it }
            }
            200 to JSONObject().put("result", result)
        } catch (error: ApiError) {
            error.status to JSONObject().put("error", error.message)
        } catch (error: JSONException) {
            400 to JSONObject().put("error", error.message)
        } catch (error: Exception) {
            500 to JSONObject().put("error", error.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, claims: Map<String, Any>, input: JSONObject): JSONObject {
        val uid = claims["sub"] as String
        val me = users.document(uid).get().value()
        return when (path) {
            "/v1/devices/register" -> JSONObject().also {
                device(uid, input.getString("deviceId")).set(
                    mapOf("fcmToken" to input.getString("fcmToken"), "updatedAt" to FieldValue.serverTimestamp()),
                    SetOptions.merge(),
                ).value()
            }
            "/v1/devices/unregister" -> JSONObject().also { device(uid, input.getString("deviceId")).delete().value() }
            "/v1/routines/mutate" -> mutateRoutine(uid, me, input)
            "/v1/executions/start" -> startExecution(uid, input)
            "/v1/executions/complete" -> completeExecution(uid, input)
            "/v1/notifications/time-zone" -> JSONObject().also {
                settings(uid).set(
                    mapOf("timeZone" to input.getString("timeZone"), "updatedAt" to FieldValue.serverTimestamp()),
                    SetOptions.merge(),
                ).value()
            }
            "/v1/notifications/testing-settings" -> testingSettings(uid, me, input)
            "/v1/tutorship/request" -> requestTutorship(uid, me, claims, input)
            "/v1/tutorship/accept" -> acceptTutorship(uid, claims, input)
            else -> fail(404, "Unknown route.")
        }
    }

    /** create/update/delete under the version rule: expectedVersion must be the stored one (0 when missing). */
    private fun mutateRoutine(uid: String, me: DocumentSnapshot, input: JSONObject): JSONObject {
        val owner = input.getString("ownerUid")
        val routineId = input.getString("routineId")
        if (owner != uid && !(me.getString("rol") == "TUTOR" && me.getString("usuarioACargoUid") == owner)) {
            fail(403, "Not the owner nor the owner's tutor.")
        }
        val ref = users.document(owner).collection("rutinas").document(routineId)
        val running = activeRuns(owner, routineId)
        return db.runTransaction { tx ->
            val current = tx.get(ref)
            val version = current.getLong("version") ?: if (current.exists()) 1L else 0L
            if (input.getLong("expectedVersion") != version) fail(409, "The routine is at version $version.")
            val now = System.currentTimeMillis()
            when (val action = input.getString("action")) {
                "create", "update" -> {
                    if (current.exists() != (action == "update")) {
                        fail(if (current.exists()) 409 else 404, "Cannot $action this routine.")
                    }
                    tx.set(
                        ref,
                        plain(input.getJSONObject("routine")) as Map<String, Any?> + mapOf(
                            "id" to routineId, "ownerUid" to owner, "version" to version + 1,
                            "fechaCreacion" to (current.getLong("fechaCreacion") ?: now), "fechaActualizacion" to now,
                            "pendienteEliminacion" to false, "changeId" to input.getString("operationId"),
                        ),
                    )
                    JSONObject().put("version", version + 1).put("pendingDeletion", false)
                }
                "delete" -> {
                    if (!current.exists()) fail(404, "No such routine.")
                    // A routine with a run in progress is only marked; completing the last run deletes it.
                    if (running) {
                        tx.update(ref, "pendienteEliminacion", true, "version", version + 1, "fechaActualizacion", now)
                    } else {
                        tx.delete(ref)
                    }
                    JSONObject().put("pendingDeletion", running)
                }
                else -> fail(400, "Unknown action.")
            }
        }.value()
    }

    private fun activeRuns(owner: String, routineId: String, except: String? = null) =
        users.document(owner).collection("ejecuciones").get().value().documents.any {
            it.id != except && it.getString("routineId") == routineId && it.getString("estado") == "EN_CURSO"
        }

    private fun startExecution(uid: String, input: JSONObject): JSONObject {
        val owner = input.getString("ownerUid")
        if (owner != uid) fail(403, "Only the owner records its runs.")
        val ref = users.document(owner).collection("ejecuciones").document(input.getString("executionId"))
        db.runTransaction { tx ->
            if (tx.get(ref).getString("estado") != "FINALIZADA") {
                tx.set(
                    ref,
                    mapOf(
                        "estado" to "EN_CURSO", "ownerUid" to owner, "routineId" to input.getString("routineId"),
                        "snapshot" to plain(input.getJSONObject("snapshot")), "startedAt" to input.getLong("startedAt"),
                        "timeZone" to input.getString("timeZone"),
                    ),
                )
            }
        }.value()
        return JSONObject()
    }

    /** Finishes a started run in the shape the execution history reads, then a deletion it held back. */
    private fun completeExecution(uid: String, input: JSONObject): JSONObject {
        val owner = input.getString("ownerUid")
        if (owner != uid) fail(403, "Only the owner records its runs.")
        val executionId = input.getString("executionId")
        val routineId = input.getString("routineId")
        val ref = users.document(owner).collection("ejecuciones").document(executionId)
        val routine = users.document(owner).collection("rutinas").document(routineId)
        val othersRunning = activeRuns(owner, routineId, except = executionId)
        db.runTransaction { tx ->
            if (!tx.get(ref).exists()) fail(409, "The run was not started.")
            val deferred = tx.get(routine).getBoolean("pendienteEliminacion") == true && !othersRunning
            tx.update(ref, "estado", "FINALIZADA", "completedAt", input.getLong("completedAt"))
            if (deferred) tx.delete(routine)
        }.value()
        return JSONObject()
    }

    private fun testingSettings(uid: String, me: DocumentSnapshot, input: JSONObject): JSONObject {
        val tutor = me.getString("rol") == "TUTOR"
        val assisted = if (tutor) me.getString("usuarioACargoUid") else uid
        val changes = listOf("enabled", "parentalLock").filter(input::has)
        if (assisted == null && changes.isNotEmpty()) fail(403, "No assisted person linked.")
        val stored = assisted?.let { settings(it).get().value() }
        val parentalLock = if (input.has("parentalLock")) {
            if (!tutor) fail(403, "Only the linked tutor sets the parental lock.")
            input.getBoolean("parentalLock")
        } else {
            stored?.getBoolean("parentalLock") ?: false
        }
        val enabled = if (input.has("enabled")) {
            if (!tutor && parentalLock && me.getString("tutorVinculadoUid") != null) fail(403, "The tutor manages these notices.")
            input.getBoolean("enabled")
        } else {
            stored?.getBoolean("enabled") ?: true
        }
        if (assisted != null && changes.isNotEmpty()) {
            settings(assisted).set(
                mapOf("enabled" to enabled, "parentalLock" to parentalLock, "updatedAt" to FieldValue.serverTimestamp(), "updatedByUid" to uid),
                SetOptions.merge(),
            ).value()
        }
        val registered = !tutor && device(uid, input.getString("deviceId")).get().value().exists()
        return JSONObject().put("enabled", enabled).put("parentalLock", parentalLock).put("registered", registered)
    }

    /**
     * A TUTOR with a verified e-mail and nobody in care invites the address; the invitation is kept by sha256(token).
     * The checked claim is recorded as the caller's profile emailVerified, here and on accept.
     */
    private fun requestTutorship(uid: String, me: DocumentSnapshot, claims: Map<String, Any>, input: JSONObject): JSONObject {
        val invitation = invitation(input)
        if (me.getString("rol") != "TUTOR" || me.getString("usuarioACargoUid") != null) fail(403, "Only a tutor with nobody in care invites.")
        if (claims["email_verified"] != true) fail(403, "The e-mail is not verified.")
        db.runTransaction { tx ->
            if (tx.get(invitation).exists()) fail(409, "The invitation exists.")
            tx.set(
                invitation,
                mapOf(
                    "tutorUid" to uid, "tutorEmail" to claims["email"], "assistedEmail" to input.getString("assistedEmail").lowercase(),
                    "createdAt" to FieldValue.serverTimestamp(), "expiresAt" to Timestamp(Date(System.currentTimeMillis() + 7 * 86_400_000L)),
                    "usedAt" to null, "acceptedByUid" to null,
                ),
            )
            tx.update(users.document(uid), "pendingNativeTutorInvitationId", invitation.id, "emailVerified", true)
        }.value()
        return JSONObject()
    }

    /** The invited USUARIO, verified and with no tutor, accepts once before expiry: both profiles are linked. */
    private fun acceptTutorship(uid: String, claims: Map<String, Any>, input: JSONObject): JSONObject {
        val invitation = invitation(input)
        if (claims["email_verified"] != true) fail(403, "The e-mail is not verified.")
        db.runTransaction { tx ->
            val invite = tx.get(invitation)
            if (!invite.exists()) fail(404, "No such invitation.")
            val tutorRef = users.document(invite.getString("tutorUid")!!)
            val tutor = tx.get(tutorRef)
            val own = tx.get(users.document(uid))
            if (own.getString("rol") != "USUARIO" || own.getString("tutorVinculadoUid") != null) fail(403, "Only an assisted person without tutor accepts.")
            if (invite.getString("assistedEmail") != claims["email"]) fail(403, "The invitation is for another address.")
            if (invite.getTimestamp("usedAt") != null || invite.getTimestamp("expiresAt")!! < Timestamp.now()) fail(409, "The invitation was used or expired.")
            if (tutor.getString("rol") != "TUTOR" || tutor.getString("usuarioACargoUid") != null) fail(409, "The tutor is no longer free.")
            tx.update(own.reference, "tutorVinculadoUid", tutorRef.id, "emailVerified", true)
            tx.update(tutorRef, "usuarioACargoUid", uid, "pendingNativeTutorInvitationId", null)
            tx.update(invitation, "usedAt", FieldValue.serverTimestamp(), "acceptedByUid", uid)
        }.value()
        return JSONObject()
    }

    private fun invitation(input: JSONObject) = input.getString("token").let { token ->
        val id = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
        if (!Regex("[a-f0-9]{48}").matches(token) || input.getString("operationId") != id) fail(400, "Invalid token.")
        db.collection("tutor_invitations").document(id)
    }

    private fun device(uid: String, deviceId: String) =
        users.document(uid).collection("notification_devices").document(deviceId)

    private fun settings(uid: String) = users.document(uid).collection("notification_settings").document("default")

    /** JSON as Firestore values: objects as maps, arrays as lists, JSON null as null. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun <T> Task<T>.value(): T = if (isSuccessful) result else throw exception!!
}

/*
 * Posts a JSON body over HTTPS to one of a fixed set of notification routes and returns the
 * response's result object. The request is authenticated with the signed-in user's Firebase ID
 * token. The caller passes the uid it expects, and the current user is checked against it before
 * the token fetch, after it and after the network call. A sign-out or account switch in between
 * therefore fails the call. The request runs on the IO dispatcher, both bodies are capped at
 * 262,144 bytes, and non-200 statuses surface as NotificationApiException.
 */
package com.lorrovo.rutinas.data.backend

import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.rutinas.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection

@Singleton
class NotificationApiClient @Inject constructor() {
    suspend fun call(route: String, input: JSONObject, uid: String): JSONObject {
        val allowed = setOf("/v1/devices/register","/v1/devices/unregister","/v1/routines/mutate","/v1/executions/start","/v1/executions/complete","/v1/pictograms/mutate","/v1/notifications/time-zone","/v1/notifications/testing-settings","/v1/tutorship/request","/v1/tutorship/accept")
        require(route in allowed)
        val user = FirebaseAuth.getInstance().currentUser ?: throw IllegalArgumentException("Inicia sesion.")
        require(user.uid == uid) { "La sesion cambio." }
        // With false, the cached token is reused unless it has expired.
        val token = user.getIdToken(false).await().token ?: throw IllegalArgumentException("Required value was null.")
        val current = FirebaseAuth.getInstance().currentUser
        require(current?.uid == uid) { "La sesion cambio." }
        val result = withContext(Dispatchers.IO) {
            // A system property overrides the build-time URL. The check below accepts only https
            // bases without credentials, query or fragment.
            val base = URL(System.getProperty("helpi.notificationApiUrl", BuildConfig.NOTIFICATION_API_URL))
            require(base.protocol == "https" && base.userInfo == null && base.query == null && base.ref == null)
            // Each route begins with a slash, so resolving it against the base replaces any path
            // the base carries.
            val connection = URL(base, route).openConnection() as HttpsURLConnection
            try {
                connection.requestMethod = "POST"
                // Redirects are not followed, so a 3xx status ends as NotificationApiException.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                val payload = input.toString().toByteArray()
                require(payload.size <= 262_144)
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
                val status = connection.responseCode
                if (status != HttpsURLConnection.HTTP_OK) throw NotificationApiException(status)
                val data = connection.inputStream.use { stream ->
                    val collected = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Each pass adds up to one buffer, so the total can pass 262,144 before the
                    // loop stops. That oversize case is rejected after the stream closes.
                    while (collected.size() <= 262_144) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        collected.write(buffer, 0, read)
                    }
                    collected.toByteArray()
                }
                if (data.size > 262_144) throw IOException("Respuesta demasiado grande.")
                JSONObject(String(data)).getJSONObject("result")
            } finally { connection.disconnect() }
        }
        val finalUser = FirebaseAuth.getInstance().currentUser
        require(finalUser?.uid == uid) { "La sesion cambio." }
        return result
    }
}

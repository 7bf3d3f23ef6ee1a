/*
 * Turns routine writes and deletes into MutationResult values. put and delete first check for the
 * notification client and hand it the whole write when it is present. Otherwise they fetch a
 * Firebase ID token, build the document URL and, for put, a body of typed field values, then pass
 * all of it to sendRequest. send runs one HTTP call on the IO dispatcher and maps the response to
 * Confirmed, Rejected or Uncertain. No state is kept between calls apart from the three
 * constructor values.
 */
package com.lorrovo.frontend.features.rutinas.data.remote

import com.google.firebase.auth.FirebaseAuth
import com.lorrovo.rutinas.BuildConfig
import com.lorrovo.rutinas.data.notifications.RoutineApiMutations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Writes routine documents. With [notificationMutations] (the app's notification API client;
 * fields null for a delete) every write goes through the notification API; otherwise documents
 * are PATCHed/DELETEd at usuarios/{owner}/rutinas/{id} through the Firestore REST API at
 * [endpoint] for [projectId].
 */
class FirestoreRestMutations(
    private val notificationMutations: RoutineApiMutations? = null,
    private val endpoint: String = BuildConfig.FIRESTORE_ENDPOINT,
    private val projectId: String = BuildConfig.FIREBASE_PROJECT_ID,
) {
    /**
     * Lets callers know which of the two routes a write will take.
     */
    val usesNotificationApi: Boolean
        get() = notificationMutations != null

    suspend fun put(ownerUid: String, routineId: String, fields: Map<String, Any?>, ownProfile: Boolean): MutationResult {
        // The notification client's result is returned as it is, and in that case no token is
        // fetched.
        notificationMutations?.let { return it.mutate(ownerUid, routineId, fields) }
        // With no signed-in user, or no token, the write is rejected as 401 before any network
        // call is made.
        val token = idToken() ?: return MutationResult.Rejected(HttpURLConnection.HTTP_UNAUTHORIZED, "Iniciá sesión.")
        // Each entry becomes one field under "fields"; for example, "activa" to true becomes
        // {"activa":{"booleanValue":true}}.
        val body = JSONObject().put("fields", JSONObject().apply { fields.forEach { (key, value) -> put(key, typed(value)) } })
        return sendRequest(document(ownerUid, routineId), "PATCH", body, token)
    }

    suspend fun delete(ownerUid: String, routineId: String, ownProfile: Boolean): MutationResult {
        // A null fields map is what marks this call to the notification client as a delete.
        notificationMutations?.let { return it.mutate(ownerUid, routineId, null) }
        val token = idToken() ?: return MutationResult.Rejected(HttpURLConnection.HTTP_UNAUTHORIZED, "Iniciá sesión.")
        // The empty JSON object is never written, because send skips the body for DELETE.
        return sendRequest(document(ownerUid, routineId), "DELETE", JSONObject(), token)
    }

    /** 2xx → Confirmed, 4xx → Rejected, I/O errors and anything else → Uncertain. */
    internal suspend fun send(url: URL, method: String, body: JSONObject, freshToken: String): MutationResult =
        withContext(Dispatchers.IO) {
            // The whole call is inside try, so an IOException thrown by openConnection, by the
            // write or by the read ends as Uncertain instead of an exception.
            try {
                val connection = url.openConnection() as HttpURLConnection
                try {
                    // HttpURLConnection has no PATCH, so it is sent as POST with the override header.
                    connection.requestMethod = if (method == "PATCH") "POST" else method
                    if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    // Waits at most 10 s to connect and 15 s between reads, so a stalled server
                    // gives up and the call ends as Uncertain.
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Authorization", "Bearer $freshToken")
                    // Only requests with a body, which here means PATCH sent as POST, turn on
                    // output and write the JSON as bytes.
                    if (method != "DELETE") {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    // Reading responseCode sends the request and waits for the reply.
                    val status = connection.responseCode
                    // For status 400 and up the body is in errorStream; a missing stream gives an
                    // empty string, so Rejected always carries text.
                    val response = (if (status >= 400) connection.errorStream else connection.inputStream)
                        ?.bufferedReader()?.use { it.readText() }.orEmpty()
                    // Redirects (3xx) and server errors (5xx) also fall into Uncertain, because
                    // the write may or may not have been applied.
                    when (status) {
                        in 200..299 -> MutationResult.Confirmed(status)
                        in 400..499 -> MutationResult.Rejected(status, response)
                        else -> MutationResult.Uncertain
                    }
                } finally {
                    // Disconnecting in finally closes the connection after both success and
                    // failure.
                    connection.disconnect()
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine stays cancelled instead of being reported as a
                // result.
                throw e
            } catch (e: IOException) {
                MutationResult.Uncertain
            }
        }

    /**
     * Passing false returns the cached token, which Firebase refreshes only when it has expired;
     * the result is null when no user is signed in.
     */
    private suspend fun idToken(): String? =
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token

    /**
     * A trailing slash on endpoint is trimmed, so the path joins the endpoint with exactly one
     * slash.
     */
    private fun document(ownerUid: String, routineId: String): URL =
        URL("${endpoint.trimEnd('/')}/v1/projects/$projectId/databases/(default)/documents/usuarios/$ownerUid/rutinas/$routineId")

    /** Firestore REST typed value of a field. */
    private fun typed(value: Any?): JSONObject = when (value) {
        // The order of the cases matters: Boolean and the integer types are matched before Number,
        // so 3 becomes {"integerValue":"3"} while 2.5 becomes {"doubleValue":2.5}. Lists and maps
        // recurse, so listOf(1) gives arrayValue.values [{"integerValue":"1"}], and any other type
        // is written as its toString() in stringValue.
        null -> JSONObject().put("nullValue", JSONObject.NULL)
        is Boolean -> JSONObject().put("booleanValue", value)
        is Int, is Long, is Short, is Byte -> JSONObject().put("integerValue", value.toString())
        is Number -> JSONObject().put("doubleValue", value.toDouble())
        is List<*> -> JSONObject().put("arrayValue", JSONObject().put("values", JSONArray(value.map { typed(it) })))
        is Map<*, *> -> JSONObject().put(
            "mapValue",
            JSONObject().put("fields", JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), typed(item)) } }),
        )
        else -> JSONObject().put("stringValue", value.toString())
    }
}

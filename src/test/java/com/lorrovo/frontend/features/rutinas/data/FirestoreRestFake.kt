/*
 * Serves the REST calls on a loopback HttpServer and replays each one onto the FirebaseFirestore
 * instance, so tests read the outcome back through the SDK. Every request is logged in requests as
 * "METHOD path" before its status is chosen. The status is then failWith if set, otherwise 401
 * without a Bearer token, 500 if the path or body cannot be applied, and 200 when the write or
 * delete completes.
 */
package com.lorrovo.frontend.features.rutinas.data

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Test double for the Firestore REST endpoint that FirestoreRestMutations calls without the
 * notification API: on loopback, it applies PATCH (or POST with X-HTTP-Method-Override) and
 * DELETE of documents/usuarios/{owner}/rutinas/{id} to the in-process Firestore stand-in.
 * [failWith] answers every request with that status without applying it.
 */
class FirestoreRestFake : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; endpoint reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    @Volatile var failWith: Int? = null
    val requests = mutableListOf<String>()

    val endpoint: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
            // Decoded path relative to the documents root, for example "usuarios/u1/rutinas/r1".
            val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").substringAfter("/documents/")
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            synchronized(requests) { requests += "$method $path" }
            val status = failWith ?: when {
                exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true -> 401
                else -> runCatching {
                    // Only the second and fourth segments are read; a path with fewer than four
                    // segments throws here and ends as 500.
                    val (_, owner, _, id) = path.split("/")
                    val document = FirebaseFirestore.getInstance().collection("usuarios").document(owner)
                        .collection("rutinas").document(id)
                    when (method) {
                        "PATCH" -> Tasks.await(document.set(untyped(JSONObject(body).getJSONObject("fields"))))
                        "DELETE" -> Tasks.await(document.delete())
                        else -> error(method)
                    }
                    200
                }.getOrDefault(500)
            }
            // Every answer carries the same empty JSON object, whatever the status.
            val reply = "{}".toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /**
     * Turns the REST "fields" object into the plain map that set() accepts, converting each typed
     * value.
     */
    private fun untyped(fields: JSONObject): Map<String, Any?> =
        fields.keys().asSequence().associateWith { value(fields.getJSONObject(it)) }

    private fun value(typed: JSONObject): Any? = when {
        typed.has("stringValue") -> typed.getString("stringValue")
        // The REST format sends integers as strings, so {"integerValue":"3"} becomes 3L.
        typed.has("integerValue") -> typed.getString("integerValue").toLong()
        typed.has("doubleValue") -> typed.getDouble("doubleValue")
        typed.has("booleanValue") -> typed.getBoolean("booleanValue")
        // An empty array may omit "values"; that case yields an empty list.
        typed.has("arrayValue") -> (typed.getJSONObject("arrayValue").optJSONArray("values") ?: JSONArray()).let { values ->
            (0 until values.length()).map { value(values.getJSONObject(it)) }
        }
        // Nested maps recurse through untyped, and a map without "fields" becomes empty; value
        // kinds not listed here become null.
        typed.has("mapValue") -> untyped(typed.getJSONObject("mapValue").optJSONObject("fields") ?: JSONObject())
        else -> null
    }
}

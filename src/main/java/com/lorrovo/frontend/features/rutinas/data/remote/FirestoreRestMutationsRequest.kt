/*
 * Forwards the url, method, JSON body and fresh token unchanged to FirestoreRestMutations.send and
 * returns its MutationResult.
 */
package com.lorrovo.frontend.features.rutinas.data.remote

import java.net.URL

import org.json.JSONObject

internal suspend fun FirestoreRestMutations.sendRequest(
    url: URL,
    method: String,
    body: JSONObject,
    freshToken: String,
): MutationResult = send(url, method, body, freshToken)

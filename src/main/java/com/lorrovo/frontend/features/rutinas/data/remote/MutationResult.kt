/*
 * Models mutation outcomes: Confirmed and Rejected carry a status code, and Rejected also carries
 * a response string.
 */
package com.lorrovo.frontend.features.rutinas.data.remote

sealed interface MutationResult {
    data class Confirmed(val statusCode: Int) : MutationResult
    data class Rejected(val statusCode: Int, val response: String) : MutationResult
    data object Offline : MutationResult
    data object Uncertain : MutationResult
    data object PendingDeletion : MutationResult
}

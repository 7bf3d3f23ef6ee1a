/*
 * Holds one request to change an assisted user's tutor, with its status.
 */
package com.lorrovo.rutinas.data.account

data class TutorChangeRequest(
    val assistedUid: String,
    val currentTutorUid: String,
    val status: Status,
    val createdAt: Long
) {
    enum class Status { PENDING, APPROVED, REJECTED }
}

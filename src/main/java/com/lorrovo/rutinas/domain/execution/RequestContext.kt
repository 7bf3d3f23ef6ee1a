/*
 * Holds a session id plus optional execution, snapshot and step ids, compared by value as a data
 * class.
 */
package com.lorrovo.rutinas.domain.execution

internal data class RequestContext(
    val sessionId: String,
    val executionId: String? = null,
    val snapshotId: String? = null,
    val stepId: String? = null,
)

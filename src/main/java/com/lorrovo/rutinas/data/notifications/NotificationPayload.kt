/*
 * Turns a raw string map into a typed notification, returning null as soon as any check fails.
 * parse confirms the schema version and recipient, the identifier formats, that the event type
 * maps to the destination it claims, an execution id for completions, a bounded expiry and the
 * title and body lengths. It then builds the payload from the checked values.
 */
package com.lorrovo.rutinas.data.notifications

import java.time.Instant

data class NotificationPayload(
    val eventId: String,
    val eventType: String,
    val recipientUid: String,
    val ownerUid: String,
    val resourceId: String,
    val resourceRevision: String,
    val expiresAt: Instant,
    val destination: String,
    val title: String,
    val body: String,
    val executionId: String? = null
) {
    companion object {
        /**
         * Matched against the whole string: 1 to 128 letters, digits, underscores or hyphens.
         */
        private val identifier = Regex("[A-Za-z0-9_-]{1,128}")
        /**
         * Each accepted eventType with the one destination it must declare; any other type is
         * rejected.
         */
        private val destinations = mapOf(
            "routine.created" to "routines",
            "routine.updated" to "routines",
            "routine.deleted" to "routines",
            "routine.completed" to "routines",
            "routine.reminder" to "routines",
            "pictogram.created" to "pictograms",
            "pictogram.updated" to "pictograms",
            "pictogram.deleted" to "pictograms",
            "tutorship.requested" to "account",
            "tutorship.accepted" to "account",
            "tutorship.linked" to "account"
        )

        fun parse(data: Map<String, String>, currentUid: String?, now: Instant = Instant.now()): NotificationPayload? {
            // A null or blank currentUid rejects every payload; otherwise recipientUid must equal
            // it exactly.
            if (currentUid.isNullOrBlank() || data["schemaVersion"] != "1" || data["recipientUid"] != currentUid) {
                return null
            }
            listOf("eventId", "recipientUid", "ownerUid", "resourceId", "resourceRevision").forEach {
                // A missing key becomes an empty string, which fails the one-character minimum.
                if (!identifier.matches(data[it].orEmpty())) {
                    return null
                }
            }
            val type = data["eventType"] ?: return null
            val destination = destinations[type] ?: return null
            // For example, "pictogram.deleted" arriving with destination "routines" is rejected.
            if (data["destination"] != destination) {
                return null
            }
            if (type == "routine.completed" && !identifier.matches(data["executionId"].orEmpty())) {
                return null
            }
            // Instant.parse throws on missing or malformed text, and runCatching turns that into
            // null.
            val expiresAt = runCatching { Instant.parse(data["expiresAt"]) }.getOrNull() ?: return null
            // Accept only payloads that expire within the next 24 hours
            if (!expiresAt.isAfter(now) || expiresAt.isAfter(now.plusSeconds(86400))) {
                return null
            }
            val title = data["title"]
            // Lengths are counted in UTF-16 chars.
            if (title.isNullOrBlank() || title.length > 200) {
                return null
            }
            val body = data["body"]
            if (body.isNullOrBlank() || body.length > 500) {
                return null
            }
            return NotificationPayload(
                data.getValue("eventId"),
                type,
                currentUid,
                data.getValue("ownerUid"),
                data.getValue("resourceId"),
                data.getValue("resourceRevision"),
                expiresAt,
                destination,
                title,
                body,
                data["executionId"].takeIf { type == "routine.completed" }
            )
        }
    }
}

/*
 * Region zones keep their id, fixed-offset zones become their offset such as +02:00, and a zero
 * offset becomes UTC.
 */
package com.lorrovo.rutinas.data.notifications

import java.time.Instant
import java.time.ZoneId

fun notificationTimeZone(zone: ZoneId): String =
    if (zone.rules.isFixedOffset) {
        zone.rules.getOffset(Instant.EPOCH).id.let { if (it == "Z") "UTC" else it }
    } else {
        zone.id
    }

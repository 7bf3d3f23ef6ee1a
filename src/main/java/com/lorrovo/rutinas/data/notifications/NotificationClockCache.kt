/*
 * Tracks per-user time zone changes in SharedPreferences: each new zone gets a random operation id
 * that stays pending until acknowledged with that same id.
 */
package com.lorrovo.rutinas.data.notifications

import android.content.SharedPreferences
import java.util.UUID

class NotificationClockCache(private val storage: SharedPreferences) {
    fun record(uid: String, zone: String): Boolean {
        val zoneKey = "$uid:zone"
        if (storage.getString(zoneKey, null) == zone) return false
        val operationKey = "$uid:operation"
        // commit writes synchronously and check throws if it fails; zone and operation are written
        // together, which is why pending can require the zone.
        check(storage.edit().putString(zoneKey, zone).putString(operationKey, UUID.randomUUID().toString()).commit())
        return true
    }
    fun pending(uid: String): Pair<String, String>? {
        val operationKey = "$uid:operation"
        val operation = storage.getString(operationKey, null) ?: return null
        return operation to requireNotNull(storage.getString("$uid:zone", null))
    }
    fun acknowledge(uid: String, operation: String, zone: String) {
        val operationKey = "$uid:operation"
        // A stale id is ignored, so after record replaces operation A with B, acknowledge(A)
        // changes nothing.
        if (storage.getString(operationKey, null) != operation) return
        check(storage.edit().remove(operationKey).putString("$uid:confirmed", zone).commit())
    }
}

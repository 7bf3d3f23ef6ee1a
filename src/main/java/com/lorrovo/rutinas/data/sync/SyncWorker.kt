package com.lorrovo.rutinas.data.sync

import org.json.JSONArray
import org.json.JSONObject

// Nested objects become maps; array items are converted only one level deep.
private fun JSONObject.asMap(): Map<String, Any?> = keys().asSequence().toList().associateWith { key ->
    val value = get(key)
    when (value) {
        // JSON null becomes Kotlin null, so decode's casts fall back to their defaults.
        JSONObject.NULL -> null
        is JSONObject -> value.asMap()
        is JSONArray -> (0 until value.length()).map { index ->
            val item = value.get(index)
            // Arrays inside arrays stay JSONArray, and null items stay JSONObject.NULL.
            if (item is JSONObject) item.asMap() else item
        }
        else -> value
    }
}

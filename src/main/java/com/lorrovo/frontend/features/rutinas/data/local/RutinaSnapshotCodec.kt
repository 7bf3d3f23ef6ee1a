/*
 * Converts a Rutina, with its nested activities and steps, to a JSON string and back using
 * org.json. encode writes the root fields, then one object per activity, each holding an array of
 * step objects. decode reads the same keys back and fills in defaults for missing or malformed
 * values, so a partial snapshot still yields a Rutina. Only the root "id" is required.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import org.json.JSONArray
import org.json.JSONObject

/** Codec de la rutina completa (incluye actividades y pasos anidados). */
object RutinaSnapshotCodec {

    fun encode(rutina: Rutina): String =
        JSONObject().apply {
            put("id", rutina.id)
            put("ownerUid", rutina.ownerUid)
            put("tipo", rutina.tipo)
            put("nombre", rutina.nombre)
            // A null descripcion leaves the key out, because org.json put with a null value
            // removes the key; decode turns the resulting empty string back into null.
            put("descripcion", rutina.descripcion)
            // Stored as a plain JSON array; decode reads each element with optInt, so a
            // non-numeric entry comes back as 0.
            put("dias", JSONArray(rutina.dias))
            put("horaInicio", rutina.horaInicio)
            // Stored by enum name so decode can restore it with valueOf; a name that no
            // EstadoRutina constant matches decodes as ACTIVA.
            put("estado", rutina.estado.name)
            put("salteoHabilitado", rutina.salteoHabilitado)
            put("pendienteEliminacion", rutina.pendienteEliminacion)
            put("version", rutina.version)
            put("fechaCreacion", rutina.fechaCreacion)
            put("fechaActualizacion", rutina.fechaActualizacion)
            put("actividades", JSONArray().apply {
                rutina.actividades.forEach { activity ->
                    put(JSONObject().apply {
                        put("id", activity.id)
                        put("nombre", activity.nombre)
                        put("orden", activity.orden)
                        put("duracionEstimadaMinutos", activity.duracionEstimadaMinutos)
                        put("pasos", JSONArray().apply {
                            activity.pasos.forEach { step ->
                                put(JSONObject().apply {
                                    put("id", step.id)
                                    put("nombre", step.nombre)
                                    put("orden", step.orden)
                                    put("duracionMinutos", step.duracionMinutos)
                                    put("pictogramaRef", step.pictogramaRef)
                                    put("recursoAudio", step.recursoAudio)
                                })
                            }
                        })
                    })
                }
            })
        }.toString()

    fun decode(json: String): Rutina {
        // Throws JSONException if the text is not a JSON object, and getString below throws if
        // "id" is missing.
        val root = JSONObject(json)
        // A missing or non-array "actividades" yields an empty list instead of an error.
        val actividadesJson = root.optJSONArray("actividades") ?: JSONArray()
        // Missing tipo, nombre and version fall back to "PERSONALIZADA", "Rutina" and 1, while
        // booleans and timestamps fall back to false and 0. Blank text or the literal text "null"
        // becomes a null field.
        return Rutina(
            id = root.getString("id"),
            ownerUid = root.optString("ownerUid"),
            tipo = root.optString("tipo", "PERSONALIZADA"),
            nombre = root.optString("nombre", "Rutina"),
            descripcion = root.optString("descripcion").takeIf { it.isNotBlank() && it != "null" },
            dias = root.optJSONArray("dias")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } } ?: emptyList(),
            horaInicio = root.optString("horaInicio").takeIf { it.isNotBlank() && it != "null" },
            estado = runCatching { EstadoRutina.valueOf(root.optString("estado", "ACTIVA")) }
                .getOrDefault(EstadoRutina.ACTIVA),
            salteoHabilitado = root.optBoolean("salteoHabilitado"),
            pendienteEliminacion = root.optBoolean("pendienteEliminacion"),
            version = root.optLong("version", 1L),
            fechaCreacion = root.optLong("fechaCreacion"),
            fechaActualizacion = root.optLong("fechaActualizacion"),
            actividades = (0 until actividadesJson.length()).mapNotNull { actIndex ->
                val activityJson = actividadesJson.optJSONObject(actIndex) ?: return@mapNotNull null
                // Array entries that are not objects are dropped by mapNotNull at both levels, so
                // a snapshot with three activities where one is a number decodes to two; orden is
                // kept as stored, not recomputed.
                val pasosJson = activityJson.optJSONArray("pasos") ?: JSONArray()
                val pasos = (0 until pasosJson.length()).mapNotNull { stepIndex ->
                    val stepJson = pasosJson.optJSONObject(stepIndex) ?: return@mapNotNull null
                    Paso(
                        id = stepJson.optString("id"),
                        nombre = stepJson.optString("nombre"),
                        orden = stepJson.optInt("orden"),
                        duracionMinutos = stepJson.nullableInt("duracionMinutos"),
                        pictogramaRef = stepJson.optString("pictogramaRef").takeIf { it.isNotBlank() && it != "null" },
                        recursoAudio = stepJson.optString("recursoAudio").takeIf { it.isNotBlank() && it != "null" }
                    )
                }
                Actividad(
                    id = activityJson.optString("id"),
                    nombre = activityJson.optString("nombre"),
                    orden = activityJson.optInt("orden"),
                    duracionEstimadaMinutos = activityJson.nullableInt("duracionEstimadaMinutos"),
                    pasos = pasos
                )
            }
        )
    }

    /**
     * isNull is true both for an absent key and for JSON null, so either gives null. Otherwise
     * optInt coerces numbers and numeric strings: 15 or "15" give 15, while "abc" gives 0.
     */
    private fun JSONObject.nullableInt(key: String): Int? {
        if (isNull(key)) return null
        val value = optInt(key)
        return if (has(key)) value else null
    }
}

/*
 * Reads the bundled JSON template asset and builds one active Rutina per entry, each wrapping a
 * single Actividad with its ordered Paso list. Because all parsing runs inside runCatching, any
 * read or parse failure, such as a missing required key, returns an empty list and never a partial
 * one.
 */
package com.lorrovo.frontend.features.rutinas.data.templates

import android.content.Context
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import org.json.JSONArray

class RoutineTemplateCatalog(private val context: Context) {
    /**
     * Each call reopens and reparses the asset; nothing is cached.
     */
    fun load(): List<Rutina> = runCatching {
        context.assets.open("plantillas/rutinas.json").bufferedReader().use { it.readText() }.let { json ->
            val array = JSONArray(json)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val id = item.getString("id")
                    val steps = item.getJSONArray("pasos")
                    val pasos = buildList {
                        for (stepIndex in 0 until steps.length()) {
                            val step = steps.getJSONObject(stepIndex)
                            // Step ids come from the template id and position: template "x", step
                            // 2 gives "x-paso-2" with orden 2. A blank or "null" pictogramaRef
                            // becomes null, since optString yields that text for a JSON null.
                            add(Paso(id = "$id-paso-$stepIndex", nombre = step.getString("nombre"), orden = stepIndex, pictogramaRef = step.optString("pictogramaRef").takeIf { it.isNotBlank() && it != "null" }))
                        }
                    }
                    // Every template runs on all seven days.
                    add(
                        Rutina(
                            id = id,
                            ownerUid = "catalogo-local",
                            tipo = "COPIA_PLANTILLA",
                            nombre = item.getString("nombre"),
                            descripcion = item.getString("descripcion"),
                            dias = (1..7).toList(),
                            estado = EstadoRutina.ACTIVA,
                            actividades = listOf(Actividad(id = "$id-actividad-0", nombre = item.getString("actividad"), orden = 0, pasos = pasos))
                        )
                    )
                }
            }
        }
    }.getOrDefault(emptyList())
}

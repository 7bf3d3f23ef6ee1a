/*
 * Turns a Rutina, with its activities and steps, into a JSON string tagged with an owner uid, and
 * rebuilds a Rutina from a Firestore-style field map. encode stores enums by their name and
 * Instants as epoch milliseconds, and nests activities and their steps as arrays. decode reads the
 * same keys back. It fills defaults for missing or mistyped fields and drops nested entries that
 * have no string id. Numbers are read through Number, so Long and Double values both convert.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.domain.model.Actividad
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Paso
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.model.TipoRutina
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object RoutineFirestoreCodec {
    /**
     * org.json removes a key when put is given null, so a null descripcion, horaInicio, duracion
     * or recursoAudio is simply absent from the output; decode's "as? String" and "as? Number"
     * turn that absence back into null.
     */
    fun encode(routine: Rutina, ownerUid: String): String =
        JSONObject()
            .put("id", routine.id)
            .put("ownerUid", ownerUid)
            .put("tipo", routine.tipo.name)
            .put("nombre", routine.nombre)
            .put("descripcion", routine.descripcion)
            .put("dias", JSONArray(routine.dias))
            .put("horaInicio", routine.horaInicio)
            .put("estado", routine.estado.name)
            .put("salteoHabilitado", routine.salteoHabilitado)
            .put("pendienteEliminacion", routine.pendienteEliminacion)
            .put("version", routine.version)
            .put("fechaCreacion", routine.fechaCreacion.toEpochMilli())
            .put("fechaActualizacion", routine.fechaActualizacion.toEpochMilli())
            .put(
                "actividades",
                JSONArray().apply {
                    // Each element carries its own orden value, and decode keeps array order as it
                    // finds it without re-sorting by orden.
                    routine.actividades.forEach { activity ->
                        put(
                            JSONObject()
                                .put("id", activity.id)
                                .put("nombre", activity.nombre)
                                .put("orden", activity.orden)
                                .put("duracionEstimadaMinutos", activity.duracionEstimadaMinutos)
                                .put(
                                    "pasos",
                                    JSONArray().apply {
                                        activity.pasos.forEach { step ->
                                            put(
                                                JSONObject()
                                                    .put("id", step.id)
                                                    .put("nombre", step.nombre)
                                                    .put("orden", step.orden)
                                                    .put("duracionMinutos", step.duracionMinutos)
                                                    .put("pictogramaRef", step.pictogramaRef)
                                                    .put("recursoAudio", step.recursoAudio),
                                            )
                                        }
                                    },
                                ),
                        )
                    }
                },
            ).toString()

    /**
     * Throws when id is missing, or when tipo or estado holds a name the enum does not define
     * (valueOf). A missing version becomes 1, and missing timestamps become epoch 0. A fractional
     * number is truncated, so version 3.0 gives 3L.
     */
    fun decode(data: Map<String, Any>): Rutina {
        // requireNotNull throws IllegalArgumentException, so a document without a string id
        // rejects the whole routine, whereas bad activities and steps are only skipped.
        val routineId = requireNotNull(data["id"] as? String)
        // A missing or non-list actividades field yields a routine with no activities rather than
        // an error.
        val rawActivities = data["actividades"] as? List<*> ?: emptyList<Any>()
        return Rutina(
            id = routineId,
            tipo = TipoRutina.valueOf(data.string("tipo", "PERSONALIZADA")),
            nombre = data.string("nombre", "Rutina"),
            descripcion = data["descripcion"] as? String,
            dias =
                (data["dias"] as? List<*>)
                    ?.mapNotNull { (it as? Number)?.toInt() }
                    .orEmpty(),
            horaInicio = data["horaInicio"] as? String,
            estado = EstadoRutina.valueOf(data.string("estado", "ACTIVA")),
            salteoHabilitado = data["salteoHabilitado"] as? Boolean ?: false,
            pendienteEliminacion = data["pendienteEliminacion"] as? Boolean ?: false,
            version = (data["version"] as? Number)?.toLong() ?: 1L,
            fechaCreacion = Instant.ofEpochMilli((data["fechaCreacion"] as? Number)?.toLong() ?: 0L),
            fechaActualizacion = Instant.ofEpochMilli((data["fechaActualizacion"] as? Number)?.toLong() ?: 0L),
            actividades =
                rawActivities.mapNotNull { raw ->
                    val map = raw as? Map<*, *> ?: return@mapNotNull null
                    // An activity without a string id is silently dropped, and its steps go with
                    // it.
                    val activityId = map["id"] as? String ?: return@mapNotNull null
                    val rawSteps = map["pasos"] as? List<*> ?: emptyList<Any>()
                    // rutinaId comes from the enclosing routine, not from the stored activity, so
                    // the parent link always matches.
                    Actividad(
                        id = activityId,
                        rutinaId = routineId,
                        nombre = map.string("nombre", "Actividad"),
                        orden = (map["orden"] as? Number)?.toInt() ?: 0,
                        duracionEstimadaMinutos = (map["duracionEstimadaMinutos"] as? Number)?.toInt(),
                        pasos =
                            rawSteps.mapNotNull { step ->
                                val stepMap = step as? Map<*, *> ?: return@mapNotNull null
                                // Steps without a string id are skipped the same way as
                                // activities.
                                val stepId = stepMap["id"] as? String ?: return@mapNotNull null
                                // actividadId is taken from the enclosing activity's id.
                                Paso(
                                    id = stepId,
                                    actividadId = activityId,
                                    nombre = stepMap.string("nombre", "Paso"),
                                    orden = (stepMap["orden"] as? Number)?.toInt() ?: 0,
                                    duracionMinutos = (stepMap["duracionMinutos"] as? Number)?.toInt(),
                                    pictogramaRef = stepMap.string("pictogramaRef", "local:default"),
                                    recursoAudio = stepMap["recursoAudio"] as? String,
                                )
                            },
                    )
                },
        )
    }

    /**
     * Returns default when the key is absent or holds a non-String, e.g. {"nombre": 5} gives
     * "Rutina" for the routine name.
     */
    private fun Map<*, *>.string(
        key: String,
        default: String,
    ): String = this[key] as? String ?: default
}

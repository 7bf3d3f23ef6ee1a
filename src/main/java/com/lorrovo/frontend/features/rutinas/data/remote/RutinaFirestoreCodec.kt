/*
 * Turns a Firestore document's raw field map into a Rutina with nested Actividad and Paso lists
 * without throwing on missing or mistyped fields. Each scalar falls back to a default, and list
 * entries that are not maps or lack a string id are dropped.
 */
package com.lorrovo.frontend.features.rutinas.data.remote

import com.google.firebase.firestore.DocumentSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina

/** Converts a Firestore document to Rutina, using the given owner when the document has none. */
object RutinaFirestoreCodec {
    fun decode(document: DocumentSnapshot, ownerUid: String): Rutina {
        // A snapshot with no data yields an empty map, so every field below takes its default.
        val data = document.data ?: emptyMap<String, Any?>()
        // Activities keep their stored list order; orden is read but not used for sorting.
        val activities = (data["actividades"] as? List<*>)?.mapNotNull { value ->
            val a = value as? Map<*, *> ?: return@mapNotNull null
            val id = a["id"] as? String ?: return@mapNotNull null
            Actividad(
                id = id,
                nombre = a["nombre"] as? String ?: "Actividad",
                orden = (a["orden"] as? Number)?.toInt() ?: 0,
                duracionEstimadaMinutos = (a["duracionEstimadaMinutos"] as? Number)?.toInt(),
                pasos = (a["pasos"] as? List<*>)?.mapNotNull { stepValue ->
                    val p = stepValue as? Map<*, *> ?: return@mapNotNull null
                    val pid = p["id"] as? String ?: return@mapNotNull null
                    // Paso is built positionally as id, nombre, orden, duracionMinutos,
                    // pictogramaRef and recursoAudio; a missing orden becomes 0.
                    Paso(pid, p["nombre"] as? String ?: "Paso", (p["orden"] as? Number)?.toInt() ?: 0,
                        (p["duracionMinutos"] as? Number)?.toInt(), p["pictogramaRef"] as? String, p["recursoAudio"] as? String)
                } ?: emptyList(),
            )
        } ?: emptyList()
        return Rutina(
            id = data["id"] as? String ?: document.id,
            ownerUid = data["ownerUid"] as? String ?: ownerUid,
            tipo = data["tipo"] as? String ?: "PERSONALIZADA",
            nombre = data["nombre"] as? String ?: "Rutina",
            descripcion = data["descripcion"] as? String,
            dias = (data["dias"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
            horaInicio = data["horaInicio"] as? String,
            estado = runCatching { EstadoRutina.valueOf(data["estado"] as? String ?: "ACTIVA") }.getOrDefault(EstadoRutina.ACTIVA),
            salteoHabilitado = data["salteoHabilitado"] as? Boolean ?: false,
            pendienteEliminacion = data["pendienteEliminacion"] as? Boolean ?: false,
            version = (data["version"] as? Number)?.toLong() ?: 1L,
            fechaCreacion = (data["fechaCreacion"] as? Number)?.toLong() ?: 0L,
            fechaActualizacion = (data["fechaActualizacion"] as? Number)?.toLong() ?: 0L,
            actividades = activities,
        )
    }
}

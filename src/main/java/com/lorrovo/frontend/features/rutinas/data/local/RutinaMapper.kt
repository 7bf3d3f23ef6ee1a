package com.lorrovo.frontend.features.rutinas.data.local

import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import org.json.JSONArray

/**
 * Callers may pass activity and step rows that belong to other routines: only rows whose parent id
 * matches are kept, and each level is sorted by orden.
 */
fun RutinaEntity.toDomain(actividades: List<ActividadEntity>, pasos: List<PasoEntity>): Rutina {
    // Parses diasJson, so "[1,3,5]" becomes [1, 3, 5]; malformed text or a non-integer entry makes
    // JSONArray throw JSONException.
    val dias = JSONArray(diasJson).let { json ->
        (0 until json.length()).map { json.getInt(it) }
    }
    // EstadoRutina.valueOf throws IllegalArgumentException if estado holds a name that is not in
    // the enum.
    return Rutina(
        id = id,
        ownerUid = ownerUid,
        tipo = tipo,
        nombre = nombre,
        descripcion = descripcion,
        dias = dias,
        horaInicio = horaInicio,
        estado = EstadoRutina.valueOf(estado),
        salteoHabilitado = salteoHabilitado,
        pendienteEliminacion = pendienteEliminacion,
        version = version,
        fechaCreacion = fechaCreacion,
        fechaActualizacion = fechaActualizacion,
        actividades = actividades.filter { it.rutinaId == id }.sortedBy { it.orden }.map { act ->
            Actividad(
                id = act.id,
                nombre = act.nombre,
                orden = act.orden,
                duracionEstimadaMinutos = act.duracionEstimadaMinutos,
                pasos = pasos.filter { it.actividadId == act.id }.sortedBy { it.orden }.map { paso ->
                    Paso(
                        id = paso.id,
                        nombre = paso.nombre,
                        orden = paso.orden,
                        duracionMinutos = paso.duracionMinutos,
                        pictogramaRef = paso.pictogramaRef,
                        recursoAudio = paso.recursoAudio
                    )
                }
            )
        }
    )
}

fun Rutina.toEntities(): Triple<RutinaEntity, List<ActividadEntity>, List<PasoEntity>> {
    val rutinaEntity = RutinaEntity(
        id = id,
        ownerUid = ownerUid,
        tipo = tipo,
        nombre = nombre,
        descripcion = descripcion,
        diasJson = JSONArray(dias).toString(),
        horaInicio = horaInicio,
        estado = estado.name,
        salteoHabilitado = salteoHabilitado,
        pendienteEliminacion = pendienteEliminacion,
        version = version,
        fechaCreacion = fechaCreacion,
        fechaActualizacion = fechaActualizacion
    )
    // Activity rows keep the domain list order and take the routine's id as rutinaId.
    val actividades = actividades.map { act ->
        ActividadEntity(
            id = act.id,
            rutinaId = id,
            nombre = act.nombre,
            orden = act.orden,
            duracionEstimadaMinutos = act.duracionEstimadaMinutos
        )
    }
    // this is required because the local actividades above now shadows the property; each step row
    // records its parent activity's id.
    val pasos = this.actividades.flatMap { act ->
        act.pasos.map { paso ->
            PasoEntity(
                id = paso.id,
                actividadId = act.id,
                nombre = paso.nombre,
                orden = paso.orden,
                duracionMinutos = paso.duracionMinutos,
                pictogramaRef = paso.pictogramaRef,
                recursoAudio = paso.recursoAudio
            )
        }
    }
    return Triple(rutinaEntity, actividades, pasos)
}

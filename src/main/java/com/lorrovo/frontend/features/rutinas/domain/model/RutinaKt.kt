@file:JvmName("RutinaKt")

package com.lorrovo.frontend.features.rutinas.domain.model

/** Orden plano de todos los pasos de una rutina (por orden de actividad, luego por orden de paso). */
fun Rutina.pasosOrdenados(): List<Paso> =
    actividades.sortedBy { it.orden }.flatMap { actividad -> actividad.pasos.sortedBy { it.orden } }

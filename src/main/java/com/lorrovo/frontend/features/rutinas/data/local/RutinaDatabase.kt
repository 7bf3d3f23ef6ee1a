/*
 * Room database holding rutinas with their actividades and pasos, plus executions with their
 * events, each reached through one of its two DAOs.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [RutinaEntity::class, ActividadEntity::class, PasoEntity::class, EjecucionEntity::class, EventoEjecucionEntity::class],
    version = 1,
    exportSchema = false
)
abstract class RutinaDatabase : RoomDatabase() {
    abstract fun rutinaDao(): RutinaDao
    abstract fun ejecucionDao(): EjecucionDao
}

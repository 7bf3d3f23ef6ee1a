/*
 * Builds one shared RutinaDatabase on first use; double-checked locking keeps concurrent first
 * calls from creating two.
 */
package com.lorrovo.frontend.features.rutinas.data.local

import android.content.Context
import androidx.room.Room

object RoomProvider {
    @Volatile private var instance: RutinaDatabase? = null

    fun get(context: Context): RutinaDatabase = instance ?: synchronized(this) {
        // applicationContext keeps the singleton from holding on to the caller's own context.
        instance ?: Room.databaseBuilder(context.applicationContext, RutinaDatabase::class.java, "helpi-frontend-rutinas-cache.db")
            .build()
            .also { instance = it }
    }
}

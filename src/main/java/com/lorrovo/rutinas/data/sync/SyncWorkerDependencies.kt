/*
 * Hilt entry point from which SyncWorker obtains the singleton Room database and session provider
 * at run time.
 */
package com.lorrovo.rutinas.data.sync

import com.lorrovo.rutinas.data.local.RutinaDatabase
import com.lorrovo.rutinas.domain.port.SessionProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface SyncWorkerDependencies {
    fun database(): RutinaDatabase
    fun session(): SessionProvider
}

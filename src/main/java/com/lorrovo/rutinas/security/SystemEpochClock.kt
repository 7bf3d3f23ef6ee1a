/*
 * Reads System.currentTimeMillis and is injected as one shared Singleton instance.
 */
package com.lorrovo.rutinas.security

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SystemEpochClock @Inject constructor() : EpochClock {
    override fun now(): Long = System.currentTimeMillis()
}

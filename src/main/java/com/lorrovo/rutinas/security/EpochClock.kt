/*
 * Supplies the current time as epoch milliseconds for time-based checks.
 */
package com.lorrovo.rutinas.security

interface EpochClock {
    fun now(): Long
}

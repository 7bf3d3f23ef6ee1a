/*
 * Suspending lookup of a TutorProfile by uid, with a nullable result so implementations can report
 * that none exists.
 */
package com.lorrovo.rutinas.security.data

interface TutorProfileStore {
    suspend fun find(uid: String): TutorProfile?
}

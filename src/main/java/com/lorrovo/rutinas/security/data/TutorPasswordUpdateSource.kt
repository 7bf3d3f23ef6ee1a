/*
 * Lists two source values whose names match the strings stored in updatedBySource.
 */
package com.lorrovo.rutinas.security.data

enum class TutorPasswordUpdateSource {
    TUTOR, USUARIO,
}

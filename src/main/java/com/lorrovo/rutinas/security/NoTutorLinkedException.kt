/*
 * Thrown when password recovery is attempted with no tutor linked.
 */
package com.lorrovo.rutinas.security

class NoTutorLinkedException : IllegalStateException("Primero vinculá un tutor para recuperar la contraseña.")

/*
 * Plain JUnit checks, with no Android runner, of the two rules MainActivity applies to an incoming
 * link: which URIs give a routine id, and which role may open a run.
 */
package com.lorrovo.rutinas.presentation.rutinas

import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.ExecutionDeepLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What MainActivity checks before it opens the execution screen from a link. */
class ExecutionAccessPolicyTest {
    @Test
    fun onlyTheExecutionLinkGivesARoutineId() {
        assertEquals("r-1", ExecutionDeepLink.routineId("helpi://rutinas/ejecucion/r-1"))
        // A routine id needs this scheme, the ejecucion path and a segment after it. Another path,
        // a missing id, another scheme or null all give null.
        assertNull(ExecutionDeepLink.routineId("helpi://rutinas/detalle/r-1"))
        assertNull(ExecutionDeepLink.routineId("helpi://rutinas/ejecucion"))
        assertNull(ExecutionDeepLink.routineId("helpi-testing://cuenta/aceptar-tutor?token=abc"))
        assertNull(ExecutionDeepLink.routineId(null))
    }

    @Test
    fun aTutorCannotOpenARun() {
        // A user may open a run; a tutor may not.
        assertTrue(ExecutionAccessPolicy.canOpen(Rol.USUARIO))
        assertFalse(ExecutionAccessPolicy.canOpen(Rol.TUTOR))
    }
}

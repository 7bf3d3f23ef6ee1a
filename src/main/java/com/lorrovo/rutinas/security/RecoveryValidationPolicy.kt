/*
 * Recovery continues only if the current user is the actor and the issued tutor is non-null and
 * still the linked one.
 */
package com.lorrovo.rutinas.security

object RecoveryValidationPolicy {
    fun canContinue(actorUid: String, currentUid: String?, issuedTutorUid: String?, currentLinkedTutorUid: String?): Boolean =
        currentUid == actorUid && issuedTutorUid != null && issuedTutorUid == currentLinkedTutorUid
}

/*
 * The kinds of sensitive action a validation can be requested for.
 */
package com.lorrovo.rutinas.security

enum class SensitiveActionType {
    CHANGE_OWN_PASSWORD,
    DELETE_ACCOUNT,
    CHANGE_TUTOR_PASSWORD,
    RECOVER_TUTOR_PASSWORD,
    APPROVE_TUTOR_CHANGE
}

/*
 * Account actions, each with a Spanish title; declaration order sets ordinal and values() order.
 */
package com.lorrovo.frontend.features.cuenta.ui

enum class AccountAction(
    val title: String
) {
    PROFILE("Foto de perfil"),
    EMERGENCY("Llamada de emergencia"),
    GENERAL("Lectura y apariencia"),
    VOICE("Voz y avisos"),
    COMPANION("Mi acompañante"),
    ACCOUNT("Privacidad y acceso"),
    TUTOR_PASSWORD("Contraseña tutor"),
    CONTACTS("Personas de confianza"),
    SIGN_IN("Iniciar sesión"),
    SIGN_OUT("Cerrar sesión")
}

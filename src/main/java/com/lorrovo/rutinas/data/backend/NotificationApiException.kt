/*
 * Reports a non-200 notification API status as an IOException with that code.
 */
package com.lorrovo.rutinas.data.backend

import java.io.IOException

class NotificationApiException(val status: Int) : IOException("No se pudo confirmar la operacion de notificaciones ($status).")

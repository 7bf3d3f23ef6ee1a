package com.lorrovo.rutinas.presentation

import java.net.URI

object ExecutionDeepLink {
    fun routineId(raw: String?): String? {
        val uri = raw?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        // Blank segments are dropped, so /ejecucion//abc/ still yields abc.
        val segments = uri.path.orEmpty().split('/').filter { it.isNotBlank() }
        val isRutinasDeepLink = uri.scheme == "helpi" && uri.host == "rutinas"
        if (!isRutinasDeepLink || segments.size != 2 || segments[0] != "ejecucion") return null
        return segments[1].takeIf { it.isNotBlank() }
    }
}

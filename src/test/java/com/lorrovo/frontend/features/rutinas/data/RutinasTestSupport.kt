/*
 * Shared builders for the rutinas data tests: a freshly signed-in Firebase Auth account, a fixed
 * SessionProvider, a switch for reported internet access, a routine with predictable ids, and a
 * writer that puts that routine into Firestore. Ids, emails and default routine ids come from
 * random UUIDs, so tests that share one database or one Firestore instance do not see each other's
 * data.
 */
package com.lorrovo.frontend.features.rutinas.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.Rol
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.core.auth.UsuarioSesion
import com.lorrovo.frontend.features.rutinas.domain.model.Actividad
import com.lorrovo.frontend.features.rutinas.domain.model.EstadoRutina
import com.lorrovo.frontend.features.rutinas.domain.model.Paso
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import kotlinx.coroutines.tasks.await
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

/** Signs a new account in on the Auth stand-in and returns its uid. */
internal suspend fun signInNewUser(): String =
    FirebaseAuth.getInstance()
        .createUserWithEmailAndPassword("u${UUID.randomUUID()}@example.com", "Secreto123!")
        .await().user!!.uid

/**
 * A null user gives INVITADO mode and a null usuarioActual; any user gives REGISTRADO and the same
 * user on every call.
 */
internal fun sessionOf(usuario: UsuarioSesion?): SessionProvider = object : SessionProvider {
    override fun modo() = if (usuario == null) ModoSesion.INVITADO else ModoSesion.REGISTRADO
    override fun usuarioActual() = usuario
}

/**
 * The role defaults to USUARIO; tests pass Rol.TUTOR to get a tutor.
 */
internal fun usuario(uid: String, rol: Rol = Rol.USUARIO) = UsuarioSesion(uid = uid, rol = rol)

/** Sets whether the active network reports internet access, which ConnectivityMonitor reads. */
internal fun setOnline(context: Context, online: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // A new capabilities object starts empty, so offline means the internet capability is simply
    // not added.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Replaces the capabilities of the current active network rather than switching networks.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/**
 * Builds an ACTIVA, PERSONALIZADA routine with one activity at orden 0 named like the routine and
 * one step per entry of pasos, in list order. Ids derive from the routine id: for id "r", the
 * activity is "r-a" and the steps are "r-p0" and "r-p1", with orden 0 and 1.
 */
internal fun rutina(
    owner: String,
    nombre: String = "Mañana",
    pasos: List<String> = listOf("Levantarse", "Vestirse"),
    estado: EstadoRutina = EstadoRutina.ACTIVA,
    id: String = UUID.randomUUID().toString(),
) = Rutina(
    id = id,
    ownerUid = owner,
    tipo = "PERSONALIZADA",
    nombre = nombre,
    dias = listOf(1, 3),
    horaInicio = "08:30",
    estado = estado,
    fechaCreacion = 1_000L,
    fechaActualizacion = 1_000L,
    actividades = listOf(
        Actividad(
            id = "$id-a",
            nombre = nombre,
            orden = 0,
            pasos = pasos.mapIndexed { index, paso -> Paso(id = "$id-p$index", nombre = paso, orden = index) },
        )
    ),
)

/**
 * Path usuarios/{owner}/rutinas/{id}, the same layout that FirestoreRestFake parses.
 */
internal fun routineDocument(owner: String, id: String) =
    FirebaseFirestore.getInstance().collection("usuarios").document(owner).collection("rutinas").document(id)

/** Writes the routine document to the Firestore stand-in as the app's writes store it. */
internal suspend fun seed(rutina: Rutina) {
    // estado is stored by enum name, for example "ACTIVA", and salteoHabilitado is always false.
    // Activities and steps are nested lists of maps, and await holds the test until the write
    // completes.
    routineDocument(rutina.ownerUid, rutina.id).set(
        mapOf(
            "id" to rutina.id,
            "ownerUid" to rutina.ownerUid,
            "tipo" to rutina.tipo,
            "nombre" to rutina.nombre,
            "dias" to rutina.dias,
            "horaInicio" to rutina.horaInicio,
            "estado" to rutina.estado.name,
            "salteoHabilitado" to false,
            "pendienteEliminacion" to rutina.pendienteEliminacion,
            "version" to rutina.version,
            "fechaCreacion" to rutina.fechaCreacion,
            "fechaActualizacion" to rutina.fechaActualizacion,
            "actividades" to rutina.actividades.map { actividad ->
                mapOf(
                    "id" to actividad.id,
                    "nombre" to actividad.nombre,
                    "orden" to actividad.orden,
                    "pasos" to actividad.pasos.map { paso ->
                        mapOf("id" to paso.id, "nombre" to paso.nombre, "orden" to paso.orden)
                    },
                )
            },
        )
    ).await()
}

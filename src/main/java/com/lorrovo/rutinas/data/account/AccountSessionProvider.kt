/*
 * Keeps the signed-in session in private SharedPreferences and mirrors it in a StateFlow, so
 * callers can read it at once or collect changes. The stored keys are read back into the flow
 * once, at construction. `update` rewrites storage and then publishes, and the mode and
 * current-user queries derive from the flow's value.
 */
package com.lorrovo.rutinas.data.account

import android.content.Context
import android.content.SharedPreferences

import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.port.UsuarioSesion
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class AccountSessionProvider @Inject constructor(
    @ApplicationContext context: Context,
    private val pendingCleanup: SensitiveActionPendingCleanup
) : SessionProvider {
    private val storage: SharedPreferences = context.getSharedPreferences("account_session", Context.MODE_PRIVATE)
    /**
     * A missing "uid" means no session, which is guest mode. Any stored role other than "TUTOR",
     * including a missing one, becomes USUARIO.
     */
    private val current = MutableStateFlow(
        storage.getString("uid", null)?.let {
            UsuarioSesion(
                it,
                if (storage.getString("role", null) == "TUTOR") Rol.TUTOR else Rol.USUARIO,
                storage.getString("assisted", null),
                storage.getString("tutor", null),
                storage.getBoolean("can_create_routines", false)
            )
        }
    )
    val changes: StateFlow<UsuarioSesion?> = current.asStateFlow()
    override fun modo() = if (current.value == null) ModoSesion.INVITADO else ModoSesion.REGISTRADO
    override fun usuarioActual() = current.value
    fun update(session: UsuarioSesion?) {
        // Clearing first means a null session, or one with null linked uids, leaves no stale keys
        // behind. The final apply() writes asynchronously.
        storage.edit().clear().apply {
            if (session != null) {
                putString("uid", session.uid)
                    .putString("role", session.rol.name)
                    .putString("assisted", session.usuarioACargoUid)
                    .putString("tutor", session.tutorVinculadoUid)
                    .putBoolean("can_create_routines", session.puedeCrearRutinas)
            }
        }.apply()
        // Collectors of `changes` see the new value only after the storage edit has been queued.
        current.value = session
    }
    suspend fun cancelPendingValidations() {
        // Does nothing when there is no session.
        current.value?.uid?.let { pendingCleanup.cancelForActor(it) }
    }
}

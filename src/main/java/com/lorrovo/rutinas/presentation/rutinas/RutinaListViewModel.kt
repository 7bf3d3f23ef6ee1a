/*
 * Publishes the routines of the account in charge as a StateFlow and sends list actions to the
 * injected use cases and the notification sender. The user comes from the account change stream
 * when the session provides one, otherwise from a single snapshot of the current user.
 * transformLatest drops the previous repository observation whenever a new user arrives. stateIn
 * starts with an empty list and stops collecting 5 seconds after the last subscriber leaves.
 * enviarAviso looks routines up in rutinas.value, so it only finds routines already loaded into
 * that state.
 */
package com.lorrovo.rutinas.presentation.rutinas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.domain.model.EstadoRutina
import com.lorrovo.rutinas.domain.model.Rutina
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.domain.repository.RoutineNotificationSender
import com.lorrovo.rutinas.domain.repository.RutinaRepository
import com.lorrovo.rutinas.domain.usecase.CambiarEstadoRutinaUseCase
import com.lorrovo.rutinas.domain.usecase.DuplicarRutinaUseCase

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@HiltViewModel
class RutinaListViewModel @Inject constructor(
    repository: RutinaRepository,
    private val session: SessionProvider,
    private val duplicar: DuplicarRutinaUseCase,
    private val cambiarEstado: CambiarEstadoRutinaUseCase,
    private val notificationSender: RoutineNotificationSender
) : ViewModel() {
    // Observa las rutinas del usuario a cargo según la sesión vigente, siguiendo
    // los cambios de cuenta cuando el proveedor de sesión los expone.
    val rutinas: StateFlow<List<Rutina>> = (
        (session as? AccountSessionProvider)?.changes ?: flowOf(session.usuarioActual())
        )
        .transformLatest { usuario ->
            val uidACargo = when (usuario?.rol) {
                // A tutor sees the routines of the user they supervise, so a tutor with a null
                // usuarioACargoUid falls through to the empty list.
                Rol.TUTOR -> usuario.usuarioACargoUid
                Rol.USUARIO -> usuario.uid
                null -> null
            }
            if (uidACargo == null) {
                emit(emptyList())
            } else {
                // emitAll keeps forwarding this repository flow until transformLatest cancels it
                // for the next user.
                emitAll(repository.observarRutinas(uidACargo))
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun duplicar(rutinaId: String) {
        viewModelScope.launch {
            // Explicit invoke reaches the injected use case; writing duplicar(rutinaId) here would
            // call this method again. A routine that no longer exists is not duplicated.
            runCatching { duplicar.invoke(rutinaId) }
        }
    }

    /**
     * Exceptions from this use case are not caught here, unlike in duplicar.
     */
    fun cambiarEstado(rutinaId: String, estado: EstadoRutina) {
        viewModelScope.launch {
            cambiarEstado.invoke(rutinaId, estado)
        }
    }

    fun enviarAviso(rutinaId: String) {
        viewModelScope.launch {
            val actual = session.usuarioActual() ?: return@launch
            // The recipient is always the session's usuarioACargoUid, so a session where it is
            // null sends nothing, whatever its role.
            val usuarioUid = actual.usuarioACargoUid ?: return@launch
            val rutina = rutinas.value.firstOrNull { it.id == rutinaId } ?: return@launch
            // A routine whose horaInicio is null is sent with "00:00" as its time.
            notificationSender.sendManual(
                usuarioUid,
                rutina.id,
                rutina.nombre,
                rutina.horaInicio ?: "00:00"
            )
        }
    }
}

/*
 * Backs an account screen by merging the current account, its contact book, general preferences,
 * remote notification settings and a locally owned MutableStateFlow into one StateFlow that the UI
 * observes. Most user actions go through work, which runs one action at a time, toggles busy and
 * turns exceptions into Spanish messages. Auth actions also get a timeout, and authGeneration
 * keeps a dismissed form from showing late errors. refresh runs on its own job: it refreshes the
 * account, then notification settings, then registers the device. Sensitive actions follow a fixed
 * order: startSensitive stores a validation handle, resend and submitValidation use it, and
 * success, expiry, cancelValidation or logout clear it.
 */
package com.lorrovo.rutinas.presentation.cuenta

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import com.lorrovo.rutinas.domain.model.TrustedContact
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.domain.repository.AccountRepository
import com.lorrovo.rutinas.domain.repository.AccountSessionExpiredException
import com.lorrovo.rutinas.domain.repository.ContactRepository
import com.lorrovo.rutinas.domain.repository.NoopNotificationSettingsRepository
import com.lorrovo.rutinas.domain.repository.NotificationSettingsRepository
import com.lorrovo.rutinas.domain.usecase.AccountSensitiveActions
import com.lorrovo.rutinas.security.EmailResendResult
import com.lorrovo.rutinas.security.NoTutorLinkedException
import com.lorrovo.rutinas.security.SensitiveActionType
import com.lorrovo.rutinas.security.SensitiveActionValidator
import com.lorrovo.rutinas.security.ValidationHandle
import com.lorrovo.rutinas.security.ValidationResult
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class AccountViewModel @Inject constructor(
    private val repository: AccountRepository,
    private val contacts: ContactRepository,
    private val preferences: GeneralPreferencesDataStore,
    private val validator: SensitiveActionValidator,
    private val sensitiveActions: AccountSensitiveActions,
    private val notificationSettings: NotificationSettingsRepository,
) : ViewModel() {
    /**
     * Holds only the fields this class owns, such as busy, message, notices, validation, action,
     * invitation and auth results; its account, contacts, preferences and remoteNotifications are
     * never read, because state takes those from the other flows.
     */
    private val mutableState = MutableStateFlow(AccountUiState())
    /**
     * flatMapLatest drops the previous contact stream whenever the account emits. Only REGISTRADO
     * sessions read stored contacts, by the account's ownerKey. Guest and no-session (null, read
     * as the local guest) states get an empty ContactBook.
     */
    private val profileAndBook = repository.account
        .map { it ?: AccountUiState().account }
        .flatMapLatest { profile ->
            when (profile.modo) {
                ModoSesion.REGISTRADO ->
                    ProfileAndBookFlow(contacts.observe(profile.ownerKey), profile)
                ModoSesion.INVITADO -> flowOf(
                    profile to ContactBook(),
                )
            }
        }

    constructor(
        repository: AccountRepository,
        contacts: ContactRepository,
        preferences: GeneralPreferencesDataStore,
        validator: SensitiveActionValidator,
        sensitiveActions: AccountSensitiveActions,
    ) : this(
        repository,
        contacts,
        preferences,
        validator,
        sensitiveActions,
        NoopNotificationSettingsRepository(),
    )

    /**
     * Each emission copies only the locally owned fields out of mutableState and takes the rest
     * from the repositories. WhileSubscribed(5_000) keeps the upstream collected for five seconds
     * after the last subscriber leaves. Until the combined flow has emitted while collected,
     * state.value is the default AccountUiState(), and startSensitive and targetAccountId read it
     * directly.
     */
    val state: StateFlow<AccountUiState> = combine(
        profileAndBook,
        preferences.preferences,
        notificationSettings.settings,
        mutableState,
    ) { accountAndBook, general, notifications, local ->
        AccountUiState(
            busy = local.busy,
            message = local.message,
            refreshNotice = local.refreshNotice,
            account = accountAndBook.first,
            contacts = accountAndBook.second,
            preferences = general,
            remoteNotifications = notifications,
            validation = local.validation,
            action = local.action,
            invitation = local.invitation,
            authError = local.authError,
            authNotice = local.authNotice,
            authSuccess = local.authSuccess,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AccountUiState(),
    )

    /**
     * Lets refresh ignore calls while an earlier refresh is still running.
     */
    private var refreshJob: Job? = null
    /**
     * Bumped by dismissAuthForm; work and sendPasswordReset capture it and write auth results only
     * if it is unchanged, so an answer that arrives after the form closed stays hidden.
     */
    private var authGeneration = 0

    /**
     * Clears the error and the notice together; authSuccess is left as is.
     */
    fun clearAuthError() {
        mutableState.value = mutableState.value.copy(
            authError = null,
            authNotice = null,
        )
    }

    fun dismissAuthForm() {
        // Bumped before clearing, so any auth action still in flight sees a different generation
        // and cannot write its error back.
        authGeneration += 1
        clearAuthError()
    }

    // Runs one action at a time; auth actions time out and report into authError
    // unless the auth form was dismissed meanwhile.
    private fun work(
        auth: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // A call made while busy is dropped, not queued, and the caller gets no signal.
        if (mutableState.value.busy) return
        // Captured at call time, before the coroutine starts, so a dismiss that happens during the
        // action is detected.
        val generation = authGeneration
        viewModelScope.launch {
            // Every action clears the previous message. authError is cleared only for auth
            // actions, so a non-auth action leaves an open form's error in place.
            mutableState.value = mutableState.value.copy(
                busy = true,
                message = null,
                authError = if (auth) null else mutableState.value.authError,
            )
            try {
                if (auth) {
                    // Only auth actions get the 15-second limit; other blocks can run for as long
                    // as they take.
                    withTimeout(15_000) { block() }
                } else {
                    block()
                }
            } catch (error: CancellationException) {
                if (error !is TimeoutCancellationException) {
                    throw error
                }
                if (auth && generation == authGeneration) {
                    mutableState.value = mutableState.value.copy(
                        authError = "El ingreso tardó demasiado. Volvé a intentarlo.",
                    )
                }
            } catch (error: Exception) {
                // AccountSessionExpiredException publishes its own message, which may be null and
                // then clears the visible text. IllegalArgumentException also covers
                // requireNotNull failures in this class, so their messages reach the user.
                val published = when (error) {
                    is AccountSessionExpiredException ->
                        error.message
                    is IllegalArgumentException, is NoTutorLinkedException ->
                        error.message ?: "Revisá los datos e intentá otra vez."
                    is FirebaseNetworkException ->
                        "Sin conexión. Tus datos locales siguen disponibles."
                    is FirebaseAuthInvalidCredentialsException,
                    is FirebaseAuthInvalidUserException ->
                        "El correo o la contraseña son incorrectos."
                    is FirebaseAuthUserCollisionException ->
                        "Ya existe una cuenta con este correo. Elegí «Ya tengo cuenta» para ingresar."
                    is FirebaseAuthRecentLoginRequiredException ->
                        "Iniciá sesión otra vez para confirmar."
                    else ->
                        "No pudimos completar la acción. Revisá la conexión e intentá otra vez."
                }
                // Auth failures go to authError, and only for the current generation; all other
                // failures go to message.
                if (auth) {
                    if (generation == authGeneration) {
                        mutableState.value = mutableState.value.copy(authError = published)
                    }
                } else {
                    mutableState.value = mutableState.value.copy(message = published)
                }
            } finally {
                // Runs on success, failure and cancellation, so busy cannot stay stuck at true.
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    fun refresh() {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            val accountRefreshed = try {
                // withTimeoutOrNull yields null on timeout, and `== true` turns that into false.
                // Exceptions from repository.refresh still reach the catches below.
                withTimeoutOrNull(15_000) { repository.refresh(); true } == true
            } catch (error: CancellationException) {
                throw error
            } catch (error: AccountSessionExpiredException) {
                // Read before the state is cleared so the pending validation can still be
                // cancelled with the validator.
                val staleValidation = mutableState.value.validation
                // An expired session invalidates any pending validation, action and invitation, so
                // all three are dropped along with setting the notice.
                mutableState.value = mutableState.value.copy(
                    refreshNotice = error.message,
                    validation = null,
                    action = null,
                    invitation = null,
                )
                // Cancelling is best effort: a failure is ignored, and both paths end the refresh
                // without touching notification settings.
                if (staleValidation != null) {
                    try {
                        validator.cancel(staleValidation)
                    } catch (cleanup: CancellationException) {
                        throw cleanup
                    } catch (_: Exception) {
                        return@launch
                    }
                }
                return@launch
            } catch (error: Exception) {
                // A network failure and any other failure give different notices; both are logged,
                // and the notification refresh is skipped.
                mutableState.value = mutableState.value.copy(
                    refreshNotice = if (error is FirebaseNetworkException) {
                        "No pudimos conectar para actualizar Cuenta. Tus datos guardados siguen disponibles."
                    } else {
                        "No pudimos actualizar Cuenta. Tus datos guardados siguen disponibles."
                    },
                )
                Log.w("AccountRefresh", "Account refresh failed", error)
                return@launch
            }
            // Reached only when the account refresh timed out.
            if (!accountRefreshed) {
                mutableState.value = mutableState.value.copy(
                    refreshNotice = "No pudimos actualizar Cuenta. Tus datos guardados siguen disponibles.",
                )
                return@launch
            }

            // Runs only after the account refresh succeeded. Success here clears refreshNotice,
            // including one left by an earlier refresh.
            try {
                val notificationsRefreshed = withTimeoutOrNull(15_000) {
                    notificationSettings.refresh()
                    true
                } == true
                mutableState.value = mutableState.value.copy(
                    refreshNotice = if (notificationsRefreshed) {
                        null
                    } else {
                        "No pudimos actualizar los avisos. Tus ajustes locales siguen disponibles."
                    },
                )
                // Also runs when the notification refresh timed out (notificationsRefreshed
                // false); only an exception from refresh skips it.
                scheduleDeviceRegistration()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.value = mutableState.value.copy(
                    refreshNotice = "No pudimos actualizar los avisos. Tus ajustes locales siguen disponibles.",
                )
                Log.w("AccountRefresh", "Notification settings refresh failed", error)
            }
        }
    }

    /**
     * Used inside work blocks to confirm success; work has already cleared message when the block
     * starts.
     */
    fun message(value: String?) {
        mutableState.value = mutableState.value.copy(message = value)
    }

    /**
     * onSaved runs only if save did not throw, and before the confirmation message is set.
     */
    fun saveContact(contact: TrustedContact, onSaved: () -> Unit = {}) =
        work {
            contacts.save(contact)
            onSaved()
            message("Contacto guardado.")
        }

    fun deleteContact(id: String) = work {
        contacts.delete(id)
        message("Contacto eliminado.")
    }

    /**
     * No confirmation message; only a failure produces text.
     */
    fun reapplyContacts() = work { contacts.reapplyConflict() }

    fun selectPrimary(id: String) = work { contacts.selectPrimary(id) }

    fun recordCall() = work { repository.recordEmergencyCall() }

    fun setPhoto(uri: String) = work { repository.setPhoto(uri) }

    fun theme(dark: Boolean) = work {
        preferences.setTheme(
            if (dark) GeneralPreferences.Theme.DARK
            else GeneralPreferences.Theme.LIGHT,
        )
    }

    /**
     * A null account reads modo as null, so only REGISTRADO sessions push the setting remotely.
     * The local preference is written in every case, after the remote call; if the remote call
     * throws, the local write is skipped.
     */
    fun notifications(value: Boolean) = work {
        if (repository.account.first()?.modo == ModoSesion.REGISTRADO) {
            notificationSettings.setEnabled(value)
        }
        preferences.setNotifications(value)
    }
    /**
     * Unlike notifications, these two call the remote settings without checking the session mode.
     */
    fun remoteNotifications(value: Boolean) = work { notificationSettings.setEnabled(value) }
    fun parentalLock(value: Boolean) = work { notificationSettings.setParentalLock(value) }

    fun sound(value: Boolean) = work { preferences.setSound(value) }

    fun vibration(value: Boolean) = work { preferences.setVibration(value) }

    fun lowStimulus(value: Boolean) = work { preferences.setLowStimulus(value) }

    fun readingScale(value: Float) = work { preferences.setReadingScale(value) }
    fun autoReadSteps(value: Boolean) = work { preferences.setAutoReadSteps(value) }
    fun pictogramBackground(value: GeneralPreferences.PictogramBackground) =
        work { preferences.setPictogramBackground(value) }

    /**
     * authSuccess increments on each success, so two sign-ins in a row still produce different
     * values. A timeout or exception skips device registration.
     */
    fun signIn(email: String, password: String) = work(auth = true) {
        repository.signIn(email, password)
        mutableState.value = mutableState.value.copy(
            authError = null,
            authSuccess = mutableState.value.authSuccess + 1,
            refreshNotice = null,
        )
        scheduleDeviceRegistration()
    }

    fun sendPasswordReset(email: String) = work(auth = true) {
        // Captured again inside the block, because the reset request can outlast a dismiss.
        val generation = authGeneration
        repository.sendPasswordReset(email)
        if (generation == authGeneration) {
            // The same notice is shown whether or not the address has an account.
            mutableState.value = mutableState.value.copy(
                authError = null,
                authNotice = "Si ese correo tiene una cuenta, " +
                    "recibirás un enlace para restablecer tu contraseña de ingreso.",
            )
        }
    }

    fun register(
        name: String,
        email: String,
        password: String,
        role: Rol,
        tutorPassword: String,
    ) = work(auth = true) {
        // Success handling matches signIn: the error is cleared, authSuccess incremented,
        // refreshNotice cleared and the device registration scheduled.
        repository.register(name, email, password, role, tutorPassword)
        mutableState.value = mutableState.value.copy(
            authError = null,
            authSuccess = mutableState.value.authSuccess + 1,
            refreshNotice = null,
        )
        scheduleDeviceRegistration()
    }

    /**
     * Runs outside work and refreshJob, so it never sets busy and is not deduplicated. The timeout
     * result is discarded, and only cancellation escapes.
     */
    private fun scheduleDeviceRegistration() {
        viewModelScope.launch {
            try {
                withTimeoutOrNull(15_000) {
                    notificationSettings.registerCurrentDevice()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Best effort: failures are ignored.
            }
        }
    }

    fun verifyEmail() = work {
        repository.verifyEmail()
        message("Te enviamos un correo de verificación.")
    }

    fun logout(all: Boolean) = work {
        // Order matters here: the pending validation is cancelled and cleared before logout. If
        // cancel throws, logout and the notification refresh do not run, and the error is shown
        // through message.
        mutableState.value.validation?.let { validator.cancel(it) }
        mutableState.value = mutableState.value.copy(validation = null, action = null)
        repository.logout(all)
        notificationSettings.refresh()
    }

    fun invitation(assistedEmail: String) = work {
        // The repository result is kept until clearInvitation or a session-expired refresh clears
        // it.
        mutableState.value = mutableState.value.copy(
            invitation = repository.createInvitation(assistedEmail),
        )
    }
    fun clearInvitation() { mutableState.value = mutableState.value.copy(invitation = null) }
    fun acceptInvitation(value: String) = work { repository.acceptInvitation(value) }
    fun requestTutorChange() = work {
        repository.requestTutorChange()
        message("Solicitud enviada al tutor actual.")
    }
    fun rejectTutorChange() = work {
        // Passes false, which is the rejecting branch; this class has no call that passes true.
        repository.resolveTutorChange(false)
        message("Solicitud rechazada. El vínculo se conserva.")
    }
    fun revokeTutor() = work { repository.revokeTutor() }
    fun assistedRoutineCreationAllowed(allowed: Boolean) = work {
        repository.setAssistedRoutineCreationAllowed(allowed)
        message(
            if (allowed) {
                "La persona asistida ya puede crear y editar rutinas."
            } else {
                "La creación de rutinas quedó reservada para el tutor."
            },
        )
    }

    fun startSensitive(action: SensitiveActionType) = work {
        // requireNotNull throws IllegalArgumentException, so work publishes "Iniciá sesión para
        // continuar." when no session is present.
        val account = requireNotNull(state.value.account.session) { "Iniciá sesión para continuar." }
        // For CHANGE_TUTOR_PASSWORD the target is the account in the tutor's charge when it is
        // set; for every other action it is the session's own uid.
        val target = targetAccountId(action)
        mutableState.value = mutableState.value.copy(
            validation = validator.requestValidation(
                action = action,
                accountId = target ?: account.uid,
                rol = account.rol,
            ),
            action = action,
        )
    }

    fun cancelValidation() = work {
        // Cancelling is a work action, so it is skipped while another action is busy.
        mutableState.value.validation?.let { validator.cancel(it) }
        mutableState.value = mutableState.value.copy(validation = null, action = null)
    }

    fun resend() = work {
        // With no stored handle the result is null and nothing is shown.
        when (val result = mutableState.value.validation?.let { validator.resendEmailLink(it) }) {
            EmailResendResult.Sent -> message("Enlace reenviado.")
            is EmailResendResult.Blocked -> {
                // Rounds up to whole minutes and never shows zero. For example, 90_000 ms left
                // gives 2, 60_000 ms gives 1, and a retry time already past gives 1.
                val minutes =
                    (result.retryAtEpochMs - System.currentTimeMillis())
                        .coerceAtLeast(1).plus(59_999) / 60_000
                message("Esperá $minutes minutos antes de otro envío.")
            }
            null -> Unit
        }
    }

    fun submitValidation(value: String, newPassword: String) = work {
        // Without a prior startSensitive these throw IllegalArgumentException with the default
        // "Required value was null." message, which work publishes.
        val handle = requireNotNull(mutableState.value.validation)
        val action = requireNotNull(mutableState.value.action)
        // The length check runs before any validator call, so a short password never uses up a
        // validation attempt. For example, a five-character password fails here.
        if (
            action in setOf(
                SensitiveActionType.CHANGE_OWN_PASSWORD,
                SensitiveActionType.CHANGE_TUTOR_PASSWORD,
                SensitiveActionType.RECOVER_TUTOR_PASSWORD,
            ) && newPassword.length < 6
        ) {
            throw IllegalArgumentException(
                "La nueva contraseña necesita al menos seis caracteres.",
            )
        }
        // The handle's mechanism picks the check: a tutor password, or an e-mail link completion.
        when (
            val result = if (handle.mechanism ==
                ValidationHandle.Mechanism.TUTOR_PASSWORD
            ) {
                validator.submitTutorPassword(handle, value)
            } else {
                validator.completeEmailLink(handle, value)
            }
        ) {
            ValidationResult.Success -> Unit
            is ValidationResult.Failed -> {
                // Failed and Blocked keep the handle so the user can retry with the same
                // validation.
                message("No pudimos verificar. Quedan ${result.remainingAttempts} intentos.")
                return@work
            }
            is ValidationResult.Blocked -> {
                // Rounds up to whole seconds; 1_500 ms left gives 2, while a time already past
                // gives 0.
                message(
                    "Esperá ${(result.blockedUntilEpochMs - System.currentTimeMillis()).coerceAtLeast(0).plus(999) / 1000} segundos para reintentar.",
                )
                return@work
            }
            ValidationResult.Expired,
            ValidationResult.Cancelled -> {
                // An expired or cancelled validation cannot be reused, so the user has to start
                // the action again.
                mutableState.value = mutableState.value.copy(
                    validation = null,
                    action = null,
                )
                message("La validación terminó. Volvé a iniciar la acción.")
                return@work
            }
        }
        if (action == SensitiveActionType.DELETE_ACCOUNT) {
            // Only DELETE_ACCOUNT uses the returned flag. When it is false, the handle and action
            // stay stored and "Cambio confirmado." is not shown.
            val deleted = sensitiveActions.execute(
                action = action,
                newPassword = newPassword,
                authorizationId = emailAuthorizationId(handle),
                targetAccountId = targetAccountId(action),
            )
            if (!deleted) {
                message("La cuenta se eliminará cuando termine la rutina.")
                return@work
            }
        } else {
            // The return value is ignored for every other action.
            sensitiveActions.execute(
                action = action,
                newPassword = newPassword,
                authorizationId = emailAuthorizationId(handle),
                targetAccountId = targetAccountId(action),
            )
        }
        // Reached only after a successful check and execute; an exception from execute leaves the
        // handle stored.
        mutableState.value = mutableState.value.copy(validation = null, action = null)
        message("Cambio confirmado.")
    }

    // Only e-mail link validations carry an authorization id for the action.
    private fun emailAuthorizationId(handle: ValidationHandle): String? =
        handle.id.takeIf {
            handle.mechanism ==
                ValidationHandle.Mechanism.EMAIL_LINK
        }

    /**
     * Reads state.value rather than the repository. For example, a session with usuarioACargoUid
     * "a" yields "a" for CHANGE_TUTOR_PASSWORD, and with no session every action yields null.
     */
    private fun targetAccountId(action: SensitiveActionType): String? {
        val account = state.value.account.session
        return when (action) {
            SensitiveActionType.CHANGE_TUTOR_PASSWORD ->
                account?.let { session -> session.usuarioACargoUid ?: session.uid }
            else -> account?.uid
        }
    }
}

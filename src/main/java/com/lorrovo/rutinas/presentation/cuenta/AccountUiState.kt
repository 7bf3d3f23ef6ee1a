/*
 * Immutable state for the account screen: account data, contacts, preferences and remote
 * notification settings, plus transient messages, a busy flag and a pending sensitive-action
 * validation. Its defaults describe a local guest before anything is loaded.
 */
package com.lorrovo.rutinas.presentation.cuenta

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.repository.RemoteNotificationSettings
import com.lorrovo.rutinas.security.SensitiveActionType
import com.lorrovo.rutinas.security.ValidationHandle

/**
 * As a data class, copy changes only the named fields; the default account uses owner key
 * guest:local in guest mode.
 */
data class AccountUiState(
    val account: AccountData = AccountData(
        ownerKey = "guest:local",
        modo = ModoSesion.INVITADO,
    ),
    val contacts: ContactBook = ContactBook(),
    val preferences: GeneralPreferences = GeneralPreferences(),
    val remoteNotifications: RemoteNotificationSettings = RemoteNotificationSettings(),
    val message: String? = null,
    val authError: String? = null,
    val authNotice: String? = null,
    val authSuccess: Int = 0,
    val refreshNotice: String? = null,
    val busy: Boolean = false,
    val validation: ValidationHandle? = null,
    val action: SensitiveActionType? = null,
    val invitation: String? = null,
)

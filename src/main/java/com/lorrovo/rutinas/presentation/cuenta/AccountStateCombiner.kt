/*
 * Builds the account screen's next UI state by overwriting four fields of the given AccountUiState
 * through copy, with account and contact book arriving together as one pair.
 */
package com.lorrovo.rutinas.presentation.cuenta

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.ContactBook
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import com.lorrovo.rutinas.domain.repository.RemoteNotificationSettings

// Replaces only the profile, contact book, general and notification parts of the UI state.
private class AccountStateCombiner {
    /**
     * The pair's first element fills account and its second fills contacts; every other field
     * keeps the value it had in ui.
     */
    operator fun invoke(
        accountAndBook: Pair<AccountData, ContactBook>,
        preferences: GeneralPreferences,
        remoteNotifications: RemoteNotificationSettings,
        ui: AccountUiState,
    ) = ui.copy(
        account = accountAndBook.first,
        contacts = accountAndBook.second,
        preferences = preferences,
        remoteNotifications = remoteNotifications,
    )
}

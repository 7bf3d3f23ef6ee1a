/*
 * Builds AccountViewModel instances from six dependencies. Dagger gives the factory one provider
 * per dependency. get resolves all six and forwards them to newInstance, which calls the ViewModel
 * constructor. create is a static alternative to the constructor, and callers that already hold
 * the dependencies can call newInstance directly.
 */
package com.lorrovo.rutinas.presentation.cuenta;

import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore;
import com.lorrovo.rutinas.domain.repository.AccountRepository;
import com.lorrovo.rutinas.domain.repository.ContactRepository;
import com.lorrovo.rutinas.domain.repository.NotificationSettingsRepository;
import com.lorrovo.rutinas.domain.usecase.AccountSensitiveActions;
import com.lorrovo.rutinas.security.SensitiveActionValidator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  /**
   * One provider per constructor argument; none is resolved until get is called.
   */
  private final Provider<AccountRepository> repositoryProvider;

  private final Provider<ContactRepository> contactsProvider;

  private final Provider<GeneralPreferencesDataStore> preferencesProvider;

  private final Provider<SensitiveActionValidator> validatorProvider;

  private final Provider<AccountSensitiveActions> sensitiveActionsProvider;

  private final Provider<NotificationSettingsRepository> notificationSettingsProvider;

  public AccountViewModel_Factory(Provider<AccountRepository> repositoryProvider,
      Provider<ContactRepository> contactsProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider,
      Provider<SensitiveActionValidator> validatorProvider,
      Provider<AccountSensitiveActions> sensitiveActionsProvider,
      Provider<NotificationSettingsRepository> notificationSettingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.contactsProvider = contactsProvider;
    this.preferencesProvider = preferencesProvider;
    this.validatorProvider = validatorProvider;
    this.sensitiveActionsProvider = sensitiveActionsProvider;
    this.notificationSettingsProvider = notificationSettingsProvider;
  }

  /**
   * Resolves the providers left to right in the constructor's parameter order on every call, so
   * each call yields a new AccountViewModel. If a provider throws, the exception propagates and no
   * ViewModel is built.
   */
  @Override
  public AccountViewModel get() {
    return newInstance(repositoryProvider.get(), contactsProvider.get(), preferencesProvider.get(), validatorProvider.get(), sensitiveActionsProvider.get(), notificationSettingsProvider.get());
  }

  /**
   * Static counterpart of the constructor; it stores the six providers without resolving any of
   * them.
   */
  public static AccountViewModel_Factory create(Provider<AccountRepository> repositoryProvider,
      Provider<ContactRepository> contactsProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider,
      Provider<SensitiveActionValidator> validatorProvider,
      Provider<AccountSensitiveActions> sensitiveActionsProvider,
      Provider<NotificationSettingsRepository> notificationSettingsProvider) {
    return new AccountViewModel_Factory(repositoryProvider, contactsProvider, preferencesProvider, validatorProvider, sensitiveActionsProvider, notificationSettingsProvider);
  }

  /**
   * Parameter order must match AccountViewModel's constructor. get and create both rely on the
   * same order: repository, contacts, preferences, validator, sensitive actions, notification
   * settings.
   */
  public static AccountViewModel newInstance(AccountRepository repository,
      ContactRepository contacts, GeneralPreferencesDataStore preferences,
      SensitiveActionValidator validator, AccountSensitiveActions sensitiveActions,
      NotificationSettingsRepository notificationSettings) {
    return new AccountViewModel(repository, contacts, preferences, validator, sensitiveActions, notificationSettings);
  }
}

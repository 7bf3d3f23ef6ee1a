/*
 * Builds FirebaseNotificationSettingsRepository objects for Dagger from the account session, the
 * device registration component and the notification API client. create wraps the three providers,
 * and get asks each provider for a value on every call before handing them to newInstance.
 * newInstance can also be called directly with ready objects, which skips the providers entirely.
 */
package com.lorrovo.rutinas.data.notifications;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseNotificationSettingsRepository_Factory implements Factory<FirebaseNotificationSettingsRepository> {
  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<NotificationDeviceRegistration> devicesProvider;

  private final Provider<NotificationApiClient> apiProvider;

  public FirebaseNotificationSettingsRepository_Factory(
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationDeviceRegistration> devicesProvider,
      Provider<NotificationApiClient> apiProvider) {
    this.sessionProvider = sessionProvider;
    this.devicesProvider = devicesProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public FirebaseNotificationSettingsRepository get() {
    // Each get call creates a new repository from whatever the providers return at that moment;
    // sharing one instance depends on the scope of the binding.
    return newInstance(sessionProvider.get(), devicesProvider.get(), apiProvider.get());
  }

  public static FirebaseNotificationSettingsRepository_Factory create(
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationDeviceRegistration> devicesProvider,
      Provider<NotificationApiClient> apiProvider) {
    return new FirebaseNotificationSettingsRepository_Factory(sessionProvider, devicesProvider, apiProvider);
  }

  /**
   * Parameter order is session, devices, api, and it must match the repository constructor.
   */
  public static FirebaseNotificationSettingsRepository newInstance(
      AccountSessionProvider session, NotificationDeviceRegistration devices,
      NotificationApiClient api) {
    return new FirebaseNotificationSettingsRepository(session, devices, api);
  }
}

/*
 * Builds NotificationDeviceRegistration objects for Dagger from a Context, the account session and
 * the notification API client. get resolves all three providers on every call and passes them to
 * newInstance in constructor order, which makes a new registration object each time unless the
 * binding is scoped.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationDeviceRegistration_Factory implements Factory<NotificationDeviceRegistration> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<NotificationApiClient> apiProvider;

  public NotificationDeviceRegistration_Factory(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationApiClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public NotificationDeviceRegistration get() {
    // The order is context, session, api, matching the NotificationDeviceRegistration constructor.
    return newInstance(contextProvider.get(), sessionProvider.get(), apiProvider.get());
  }

  public static NotificationDeviceRegistration_Factory create(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationApiClient> apiProvider) {
    return new NotificationDeviceRegistration_Factory(contextProvider, sessionProvider, apiProvider);
  }

  public static NotificationDeviceRegistration newInstance(Context context,
      AccountSessionProvider session, NotificationApiClient api) {
    return new NotificationDeviceRegistration(context, session, api);
  }
}

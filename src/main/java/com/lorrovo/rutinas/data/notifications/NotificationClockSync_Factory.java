/*
 * Builds NotificationClockSync objects for Dagger from a Context, the account session and the
 * notification API client. get fetches each dependency from its provider on every call and passes
 * them to newInstance, so each call makes a new object unless the binding is scoped.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationClockSync_Factory implements Factory<NotificationClockSync> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<NotificationApiClient> apiProvider;

  public NotificationClockSync_Factory(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider, Provider<NotificationApiClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public NotificationClockSync get() {
    // The dependencies are resolved fresh at each get, so a provider can return a different
    // instance between calls.
    return newInstance(contextProvider.get(), sessionProvider.get(), apiProvider.get());
  }

  public static NotificationClockSync_Factory create(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider, Provider<NotificationApiClient> apiProvider) {
    return new NotificationClockSync_Factory(contextProvider, sessionProvider, apiProvider);
  }

  public static NotificationClockSync newInstance(Context context,
      AccountSessionProvider session, NotificationApiClient api) {
    return new NotificationClockSync(context, session, api);
  }
}

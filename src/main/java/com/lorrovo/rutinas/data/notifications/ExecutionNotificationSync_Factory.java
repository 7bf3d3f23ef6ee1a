/*
 * Builds ExecutionNotificationSync objects for Dagger from three providers: an Android Context,
 * the account session and the notification API client. get pulls a fresh value from each provider
 * on every call and passes them to newInstance, so whether instances are shared depends on how the
 * providers and the binding are scoped.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExecutionNotificationSync_Factory implements Factory<ExecutionNotificationSync> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<NotificationApiClient> apiProvider;

  public ExecutionNotificationSync_Factory(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider, Provider<NotificationApiClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public ExecutionNotificationSync get() {
    // Arguments reach the constructor in the order context, session, api.
    return newInstance(contextProvider.get(), sessionProvider.get(), apiProvider.get());
  }

  public static ExecutionNotificationSync_Factory create(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider, Provider<NotificationApiClient> apiProvider) {
    return new ExecutionNotificationSync_Factory(contextProvider, sessionProvider, apiProvider);
  }

  public static ExecutionNotificationSync newInstance(Context context,
      AccountSessionProvider session, NotificationApiClient api) {
    return new ExecutionNotificationSync(context, session, api);
  }
}

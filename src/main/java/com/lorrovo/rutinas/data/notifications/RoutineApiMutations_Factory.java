/*
 * Builds RoutineApiMutations objects for Dagger from a Context and the notification API client.
 * get resolves both providers on every call and passes them to newInstance.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoutineApiMutations_Factory implements Factory<RoutineApiMutations> {
  private final Provider<Context> contextProvider;

  private final Provider<NotificationApiClient> apiProvider;

  public RoutineApiMutations_Factory(Provider<Context> contextProvider,
      Provider<NotificationApiClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public RoutineApiMutations get() {
    // The arguments go in constructor order: context first, then api.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static RoutineApiMutations_Factory create(Provider<Context> contextProvider,
      Provider<NotificationApiClient> apiProvider) {
    return new RoutineApiMutations_Factory(contextProvider, apiProvider);
  }

  public static RoutineApiMutations newInstance(Context context, NotificationApiClient api) {
    return new RoutineApiMutations(context, api);
  }
}

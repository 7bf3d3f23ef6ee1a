/*
 * Supplies `NativeTutorInvitations` from a provider of `NotificationApiClient`. The client is
 * resolved only inside `get`, and each call constructs a new invitations object. `newInstance`
 * accepts an existing client and bypasses the provider.
 */
package com.lorrovo.rutinas.data.account;

import com.lorrovo.rutinas.data.backend.NotificationApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NativeTutorInvitations_Factory implements Factory<NativeTutorInvitations> {
  private final Provider<NotificationApiClient> apiProvider;

  public NativeTutorInvitations_Factory(Provider<NotificationApiClient> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public NativeTutorInvitations get() {
    return newInstance(apiProvider.get());
  }

  public static NativeTutorInvitations_Factory create(Provider<NotificationApiClient> apiProvider) {
    return new NativeTutorInvitations_Factory(apiProvider);
  }

  public static NativeTutorInvitations newInstance(NotificationApiClient api) {
    return new NativeTutorInvitations(api);
  }
}

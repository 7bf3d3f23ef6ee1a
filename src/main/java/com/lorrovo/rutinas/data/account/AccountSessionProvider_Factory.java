/*
 * Supplies `AccountSessionProvider` from providers for a Context and a
 * `SensitiveActionPendingCleanup`. Both stay unresolved until `get`, which resolves each once and
 * constructs a new instance per call.
 */
package com.lorrovo.rutinas.data.account;

import android.content.Context;

import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountSessionProvider_Factory implements Factory<AccountSessionProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<SensitiveActionPendingCleanup> pendingCleanupProvider;

  public AccountSessionProvider_Factory(Provider<Context> contextProvider,
      Provider<SensitiveActionPendingCleanup> pendingCleanupProvider) {
    this.contextProvider = contextProvider;
    this.pendingCleanupProvider = pendingCleanupProvider;
  }

  @Override
  public AccountSessionProvider get() {
    // Both providers are resolved on every call, so any sharing of the Context or cleanup object
    // comes from their own bindings.
    return newInstance(contextProvider.get(), pendingCleanupProvider.get());
  }

  public static AccountSessionProvider_Factory create(Provider<Context> contextProvider,
      Provider<SensitiveActionPendingCleanup> pendingCleanupProvider) {
    return new AccountSessionProvider_Factory(contextProvider, pendingCleanupProvider);
  }

  /**
   * Builds the session provider straight from ready objects, bypassing the providers.
   */
  public static AccountSessionProvider newInstance(Context context,
      SensitiveActionPendingCleanup pendingCleanup) {
    return new AccountSessionProvider(context, pendingCleanup);
  }
}

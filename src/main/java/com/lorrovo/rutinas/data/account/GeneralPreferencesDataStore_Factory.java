/*
 * Supplies `GeneralPreferencesDataStore` from a Context provider. The Context is resolved only
 * when `get` runs, and each call builds a new data store through `newInstance`. `create` wraps a
 * provider, while `newInstance` takes a Context directly.
 */
package com.lorrovo.rutinas.data.account;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GeneralPreferencesDataStore_Factory implements Factory<GeneralPreferencesDataStore> {
  private final Provider<Context> contextProvider;

  public GeneralPreferencesDataStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GeneralPreferencesDataStore get() {
    return newInstance(contextProvider.get());
  }

  public static GeneralPreferencesDataStore_Factory create(Provider<Context> contextProvider) {
    return new GeneralPreferencesDataStore_Factory(contextProvider);
  }

  public static GeneralPreferencesDataStore newInstance(Context context) {
    return new GeneralPreferencesDataStore(context);
  }
}

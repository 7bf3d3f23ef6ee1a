/*
 * Builds ReminderScheduler objects for Dagger from an Android Context and the general preferences
 * store. get fetches both from their providers on each call and passes them to newInstance, which
 * calls the constructor directly.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReminderScheduler_Factory implements Factory<ReminderScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<GeneralPreferencesDataStore> preferencesProvider;

  public ReminderScheduler_Factory(Provider<Context> contextProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ReminderScheduler get() {
    // A new scheduler is made on every call unless the binding is scoped.
    return newInstance(contextProvider.get(), preferencesProvider.get());
  }

  public static ReminderScheduler_Factory create(Provider<Context> contextProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider) {
    return new ReminderScheduler_Factory(contextProvider, preferencesProvider);
  }

  public static ReminderScheduler newInstance(Context context,
      GeneralPreferencesDataStore preferences) {
    return new ReminderScheduler(context, preferences);
  }
}

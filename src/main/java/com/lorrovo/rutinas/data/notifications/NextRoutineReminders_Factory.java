/*
 * Builds NextRoutineReminders objects for Dagger from four providers: an Android Context, the
 * account session, the general preferences store and the notification clock sync. get pulls a
 * value from each provider on every call and passes all four to newInstance in constructor order.
 * Through the clock provider, each reminders object depends on a NotificationClockSync built
 * elsewhere, so changing NotificationClockSync's constructor affects this binding too.
 */
package com.lorrovo.rutinas.data.notifications;

import android.content.Context;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NextRoutineReminders_Factory implements Factory<NextRoutineReminders> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<GeneralPreferencesDataStore> preferencesProvider;

  private final Provider<NotificationClockSync> clockProvider;

  public NextRoutineReminders_Factory(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider,
      Provider<NotificationClockSync> clockProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
    this.preferencesProvider = preferencesProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public NextRoutineReminders get() {
    // The arguments go in the order context, session, preferences, clock; reordering providers of
    // different types would not compile, but the order must match the constructor.
    return newInstance(contextProvider.get(), sessionProvider.get(), preferencesProvider.get(), clockProvider.get());
  }

  public static NextRoutineReminders_Factory create(Provider<Context> contextProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider,
      Provider<NotificationClockSync> clockProvider) {
    return new NextRoutineReminders_Factory(contextProvider, sessionProvider, preferencesProvider, clockProvider);
  }

  /**
   * This can be called directly with ready objects, which bypasses the providers and any scoping
   * they apply.
   */
  public static NextRoutineReminders newInstance(Context context, AccountSessionProvider session,
      GeneralPreferencesDataStore preferences, NotificationClockSync clock) {
    return new NextRoutineReminders(context, session, preferences, clock);
  }
}

/*
 * Fills the session and preferences fields of a RoutineNotificationMessagingService instance from
 * two providers. injectMembers fetches one value from each provider and assigns it with a static
 * helper, so the same helpers can also set fields on an instance directly.
 */
package com.lorrovo.rutinas.data.notifications;

import com.lorrovo.rutinas.data.account.GeneralPreferencesDataStore;
import com.lorrovo.rutinas.domain.port.SessionProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RoutineNotificationMessagingService_MembersInjector implements MembersInjector<RoutineNotificationMessagingService> {
  private final Provider<SessionProvider> sessionProvider;

  private final Provider<GeneralPreferencesDataStore> preferencesProvider;

  public RoutineNotificationMessagingService_MembersInjector(
      Provider<SessionProvider> sessionProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.preferencesProvider = preferencesProvider;
  }

  public static MembersInjector<RoutineNotificationMessagingService> create(
      Provider<SessionProvider> sessionProvider,
      Provider<GeneralPreferencesDataStore> preferencesProvider) {
    return new RoutineNotificationMessagingService_MembersInjector(sessionProvider, preferencesProvider);
  }

  @Override
  public void injectMembers(RoutineNotificationMessagingService instance) {
    // Both fields are set in one call, session first and then preferences; neither is set anywhere
    // else here.
    injectSession(instance, sessionProvider.get());
    injectPreferences(instance, preferencesProvider.get());
  }

  public static void injectSession(RoutineNotificationMessagingService instance,
      SessionProvider session) {
    // A direct field write, so the service's session and preferences fields must be visible within
    // this package.
    instance.session = session;
  }

  public static void injectPreferences(RoutineNotificationMessagingService instance,
      GeneralPreferencesDataStore preferences) {
    instance.preferences = preferences;
  }
}

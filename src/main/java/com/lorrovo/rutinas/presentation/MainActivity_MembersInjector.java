/*
 * Fills four fields of a MainActivity from Dagger providers. The constructor, or the equivalent
 * static create, only stores the providers. injectMembers then takes one object from each provider
 * and passes it to a matching static setter, which writes the activity field directly. Because the
 * setters are static and public, code that already holds a dependency can set a single field
 * without building the injector.
 */
package com.lorrovo.rutinas.presentation;

import com.lorrovo.rutinas.data.notifications.NextRoutineReminders;
import com.lorrovo.rutinas.data.notifications.RoutineApiMutations;
import com.lorrovo.rutinas.data.port.LocalStepHelp;
import com.lorrovo.rutinas.domain.port.SessionProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SessionProvider> accountSessionProvider;

  private final Provider<LocalStepHelp> localStepHelpProvider;

  private final Provider<RoutineApiMutations> notificationMutationsProvider;

  private final Provider<NextRoutineReminders> nextRoutineRemindersProvider;

  public MainActivity_MembersInjector(Provider<SessionProvider> accountSessionProvider,
      Provider<LocalStepHelp> localStepHelpProvider,
      Provider<RoutineApiMutations> notificationMutationsProvider,
      Provider<NextRoutineReminders> nextRoutineRemindersProvider) {
    this.accountSessionProvider = accountSessionProvider;
    this.localStepHelpProvider = localStepHelpProvider;
    this.notificationMutationsProvider = notificationMutationsProvider;
    this.nextRoutineRemindersProvider = nextRoutineRemindersProvider;
  }

  /**
   * Static way to build the injector; the argument order of session, step help, mutations and
   * reminders must match the constructor's.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SessionProvider> accountSessionProvider,
      Provider<LocalStepHelp> localStepHelpProvider,
      Provider<RoutineApiMutations> notificationMutationsProvider,
      Provider<NextRoutineReminders> nextRoutineRemindersProvider) {
    return new MainActivity_MembersInjector(accountSessionProvider, localStepHelpProvider, notificationMutationsProvider, nextRoutineRemindersProvider);
  }

  /**
   * Each call asks every provider again, so whether the activity shares an object with other
   * consumers depends on how that binding is scoped, not on this class.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectAccountSession(instance, accountSessionProvider.get());
    injectLocalStepHelp(instance, localStepHelpProvider.get());
    injectNotificationMutations(instance, notificationMutationsProvider.get());
    injectNextRoutineReminders(instance, nextRoutineRemindersProvider.get());
  }

  /**
   * The assignment happens outside MainActivity, so the activity's field cannot be private; making
   * it private breaks this line at compile time.
   */
  public static void injectAccountSession(MainActivity instance,
      SessionProvider accountSession) {
    instance.accountSession = accountSession;
  }

  public static void injectLocalStepHelp(MainActivity instance, LocalStepHelp localStepHelp) {
    instance.localStepHelp = localStepHelp;
  }

  public static void injectNotificationMutations(MainActivity instance,
      RoutineApiMutations notificationMutations) {
    instance.notificationMutations = notificationMutations;
  }

  public static void injectNextRoutineReminders(MainActivity instance,
      NextRoutineReminders nextRoutineReminders) {
    instance.nextRoutineReminders = nextRoutineReminders;
  }
}

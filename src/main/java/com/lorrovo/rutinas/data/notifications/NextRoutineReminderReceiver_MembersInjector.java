/*
 * Fills the reminders field of a NextRoutineReminderReceiver from a provider. injectMembers
 * fetches one NextRoutineReminders value and assigns it directly.
 */
package com.lorrovo.rutinas.data.notifications;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NextRoutineReminderReceiver_MembersInjector implements MembersInjector<NextRoutineReminderReceiver> {
  private final Provider<NextRoutineReminders> remindersProvider;

  public NextRoutineReminderReceiver_MembersInjector(
      Provider<NextRoutineReminders> remindersProvider) {
    this.remindersProvider = remindersProvider;
  }

  public static MembersInjector<NextRoutineReminderReceiver> create(
      Provider<NextRoutineReminders> remindersProvider) {
    return new NextRoutineReminderReceiver_MembersInjector(remindersProvider);
  }

  @Override
  public void injectMembers(NextRoutineReminderReceiver instance) {
    injectReminders(instance, remindersProvider.get());
  }

  public static void injectReminders(NextRoutineReminderReceiver instance,
      NextRoutineReminders reminders) {
    // A direct field write, so the receiver's reminders field must be visible within this package.
    instance.reminders = reminders;
  }
}

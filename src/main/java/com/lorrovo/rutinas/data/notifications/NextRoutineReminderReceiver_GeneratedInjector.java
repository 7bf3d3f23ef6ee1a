package com.lorrovo.rutinas.data.notifications;

/**
 * Entry point that fills the injected fields of an existing NextRoutineReminderReceiver.
 */
public interface NextRoutineReminderReceiver_GeneratedInjector {
  void injectNextRoutineReminderReceiver(NextRoutineReminderReceiver target);
}

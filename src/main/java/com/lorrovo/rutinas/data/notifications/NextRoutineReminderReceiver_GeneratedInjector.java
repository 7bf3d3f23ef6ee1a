/*
 * Hilt entry point in the application-wide singleton component that lets that component inject
 * fields into a NextRoutineReminderReceiver instance.
 */
package com.lorrovo.rutinas.data.notifications;

import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = NextRoutineReminderReceiver.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface NextRoutineReminderReceiver_GeneratedInjector {
  void injectNextRoutineReminderReceiver(NextRoutineReminderReceiver target);
}

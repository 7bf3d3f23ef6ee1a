package com.lorrovo.rutinas.data.notifications;

/**
 * Entry point that fills the injected fields of an existing RoutineNotificationMessagingService.
 */
public interface RoutineNotificationMessagingService_GeneratedInjector {
  void injectRoutineNotificationMessagingService(
      RoutineNotificationMessagingService target);
}

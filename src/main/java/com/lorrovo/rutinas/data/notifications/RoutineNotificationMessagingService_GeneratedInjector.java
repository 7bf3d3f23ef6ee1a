/*
 * Hilt entry point in the service component, so that RoutineNotificationMessagingService, which
 * Android itself creates, can have its fields injected.
 */
package com.lorrovo.rutinas.data.notifications;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = RoutineNotificationMessagingService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface RoutineNotificationMessagingService_GeneratedInjector {
  void injectRoutineNotificationMessagingService(
      RoutineNotificationMessagingService target);
}

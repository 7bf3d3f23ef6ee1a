/*
 * Fills the five injected fields of the application object. One provider is held per field;
 * injectMembers asks each provider for a value and passes it to a static setter, and those setters
 * can also be called alone with a ready value. The fields are assigned directly, so they must stay
 * visible to this package on the application class.
 */
package com.lorrovo.rutinas;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;
import com.lorrovo.rutinas.data.notifications.ExecutionNotificationSync;
import com.lorrovo.rutinas.data.notifications.NextRoutineReminders;
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration;
import com.lorrovo.rutinas.security.data.SensitiveActionPendingCleanup;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HelpiRutinasApp_MembersInjector implements MembersInjector<HelpiRutinasApp> {
  // Providers are queried at injection time, not at construction, so each binding's scope decides
  // whether the app receives a shared or a fresh instance.
  private final Provider<SensitiveActionPendingCleanup> pendingCleanupProvider;

  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<NotificationDeviceRegistration> notificationDevicesProvider;

  private final Provider<NextRoutineReminders> nextRoutineRemindersProvider;

  private final Provider<ExecutionNotificationSync> executionNotificationsProvider;

  // Only stores the providers; nothing is built until injectMembers runs.
  public HelpiRutinasApp_MembersInjector(
      Provider<SensitiveActionPendingCleanup> pendingCleanupProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationDeviceRegistration> notificationDevicesProvider,
      Provider<NextRoutineReminders> nextRoutineRemindersProvider,
      Provider<ExecutionNotificationSync> executionNotificationsProvider) {
    this.pendingCleanupProvider = pendingCleanupProvider;
    this.sessionProvider = sessionProvider;
    this.notificationDevicesProvider = notificationDevicesProvider;
    this.nextRoutineRemindersProvider = nextRoutineRemindersProvider;
    this.executionNotificationsProvider = executionNotificationsProvider;
  }

  public static MembersInjector<HelpiRutinasApp> create(
      Provider<SensitiveActionPendingCleanup> pendingCleanupProvider,
      Provider<AccountSessionProvider> sessionProvider,
      Provider<NotificationDeviceRegistration> notificationDevicesProvider,
      Provider<NextRoutineReminders> nextRoutineRemindersProvider,
      Provider<ExecutionNotificationSync> executionNotificationsProvider) {
    return new HelpiRutinasApp_MembersInjector(pendingCleanupProvider, sessionProvider, notificationDevicesProvider, nextRoutineRemindersProvider, executionNotificationsProvider);
  }

  // Resolves and assigns in a fixed order, pending cleanup first and execution notifications last;
  // if a provider throws, the later fields stay unset. No null check is made, so a null from a
  // provider lands in the field.
  @Override
  public void injectMembers(HelpiRutinasApp instance) {
    injectPendingCleanup(instance, pendingCleanupProvider.get());
    injectSession(instance, sessionProvider.get());
    injectNotificationDevices(instance, notificationDevicesProvider.get());
    injectNextRoutineReminders(instance, nextRoutineRemindersProvider.get());
    injectExecutionNotifications(instance, executionNotificationsProvider.get());
  }

  // Plain field assignment with no checks; each call overwrites any earlier value.
  public static void injectPendingCleanup(HelpiRutinasApp instance,
      SensitiveActionPendingCleanup pendingCleanup) {
    instance.pendingCleanup = pendingCleanup;
  }

  public static void injectSession(HelpiRutinasApp instance, AccountSessionProvider session) {
    instance.session = session;
  }

  public static void injectNotificationDevices(HelpiRutinasApp instance,
      NotificationDeviceRegistration notificationDevices) {
    instance.notificationDevices = notificationDevices;
  }

  public static void injectNextRoutineReminders(HelpiRutinasApp instance,
      NextRoutineReminders nextRoutineReminders) {
    instance.nextRoutineReminders = nextRoutineReminders;
  }

  public static void injectExecutionNotifications(HelpiRutinasApp instance,
      ExecutionNotificationSync executionNotifications) {
    instance.executionNotifications = executionNotifications;
  }
}

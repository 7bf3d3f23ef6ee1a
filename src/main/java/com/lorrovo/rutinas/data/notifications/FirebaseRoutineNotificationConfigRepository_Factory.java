/*
 * Builds FirebaseRoutineNotificationConfigRepository objects for Dagger, using the account session
 * as their only dependency. get asks the provider for a session on each call and passes it to
 * newInstance.
 */
package com.lorrovo.rutinas.data.notifications;

import com.lorrovo.rutinas.data.account.AccountSessionProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseRoutineNotificationConfigRepository_Factory implements Factory<FirebaseRoutineNotificationConfigRepository> {
  private final Provider<AccountSessionProvider> sessionProvider;

  public FirebaseRoutineNotificationConfigRepository_Factory(
      Provider<AccountSessionProvider> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public FirebaseRoutineNotificationConfigRepository get() {
    // A new repository is made on every call, so sharing an instance depends on how the binding is
    // scoped.
    return newInstance(sessionProvider.get());
  }

  public static FirebaseRoutineNotificationConfigRepository_Factory create(
      Provider<AccountSessionProvider> sessionProvider) {
    return new FirebaseRoutineNotificationConfigRepository_Factory(sessionProvider);
  }

  public static FirebaseRoutineNotificationConfigRepository newInstance(
      AccountSessionProvider session) {
    return new FirebaseRoutineNotificationConfigRepository(session);
  }
}

/*
 * Builds FirebaseRoutineNotificationSender objects for Dagger around a single HelpiBackendClient
 * dependency. get fetches the client from its provider on each call and hands it to newInstance.
 */
package com.lorrovo.rutinas.data.notifications;

import com.lorrovo.rutinas.data.backend.HelpiBackendClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirebaseRoutineNotificationSender_Factory implements Factory<FirebaseRoutineNotificationSender> {
  private final Provider<HelpiBackendClient> backendProvider;

  public FirebaseRoutineNotificationSender_Factory(
      Provider<HelpiBackendClient> backendProvider) {
    this.backendProvider = backendProvider;
  }

  @Override
  public FirebaseRoutineNotificationSender get() {
    // Each call yields a new sender; whether they share one client depends on the provider.
    return newInstance(backendProvider.get());
  }

  public static FirebaseRoutineNotificationSender_Factory create(
      Provider<HelpiBackendClient> backendProvider) {
    return new FirebaseRoutineNotificationSender_Factory(backendProvider);
  }

  public static FirebaseRoutineNotificationSender newInstance(HelpiBackendClient backend) {
    return new FirebaseRoutineNotificationSender(backend);
  }
}

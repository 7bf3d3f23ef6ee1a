/*
 * Supplies `AccountRepositoryImpl` to Dagger from nine providers, one for each constructor
 * dependency. The constructor only stores the providers, and no dependency is resolved until `get`
 * runs. Each `get` then asks every provider once and constructs a new repository from the results.
 * Whether those results are shared objects depends on how each provider is bound elsewhere.
 * `create` is the static way to build the factory, and `newInstance` is the plain constructor call
 * that `get` delegates to.
 */
package com.lorrovo.rutinas.data.account;

import android.content.Context;

import com.lorrovo.rutinas.data.backend.HelpiBackendClient;
import com.lorrovo.rutinas.data.local.RutinaDatabase;
import com.lorrovo.rutinas.data.notifications.NotificationDeviceRegistration;
import com.lorrovo.rutinas.data.sync.FirebaseTutorCredentialKeyRepository;
import com.lorrovo.rutinas.security.TutorCredentialStore;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each field is a provider for one dependency, held unresolved so that lookup waits until a
 * repository is actually requested.
 */
public final class AccountRepositoryImpl_Factory implements Factory<AccountRepositoryImpl> {
  private final Provider<AccountSessionProvider> sessionProvider;

  private final Provider<RutinaDatabase> databaseProvider;

  private final Provider<TutorCredentialStore> credentialsProvider;

  private final Provider<TutorLinkTokenRepository> invitationsProvider;

  private final Provider<NativeTutorInvitations> nativeInvitationsProvider;

  private final Provider<HelpiBackendClient> backendProvider;

  private final Provider<NotificationDeviceRegistration> notificationDevicesProvider;

  private final Provider<FirebaseTutorCredentialKeyRepository> credentialKeysProvider;

  private final Provider<Context> contextProvider;

  public AccountRepositoryImpl_Factory(Provider<AccountSessionProvider> sessionProvider,
      Provider<RutinaDatabase> databaseProvider,
      Provider<TutorCredentialStore> credentialsProvider,
      Provider<TutorLinkTokenRepository> invitationsProvider,
      Provider<NativeTutorInvitations> nativeInvitationsProvider,
      Provider<HelpiBackendClient> backendProvider,
      Provider<NotificationDeviceRegistration> notificationDevicesProvider,
      Provider<FirebaseTutorCredentialKeyRepository> credentialKeysProvider,
      Provider<Context> contextProvider) {
    this.sessionProvider = sessionProvider;
    this.databaseProvider = databaseProvider;
    this.credentialsProvider = credentialsProvider;
    this.invitationsProvider = invitationsProvider;
    this.nativeInvitationsProvider = nativeInvitationsProvider;
    this.backendProvider = backendProvider;
    this.notificationDevicesProvider = notificationDevicesProvider;
    this.credentialKeysProvider = credentialKeysProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountRepositoryImpl get() {
    // All nine providers are resolved here in constructor argument order, before the repository
    // exists. A provider that throws stops construction and no repository is returned.
    return newInstance(sessionProvider.get(), databaseProvider.get(), credentialsProvider.get(), invitationsProvider.get(), nativeInvitationsProvider.get(), backendProvider.get(), notificationDevicesProvider.get(), credentialKeysProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that wraps the given providers in a new factory without resolving any of
   * them.
   */
  public static AccountRepositoryImpl_Factory create(
      Provider<AccountSessionProvider> sessionProvider,
      Provider<RutinaDatabase> databaseProvider,
      Provider<TutorCredentialStore> credentialsProvider,
      Provider<TutorLinkTokenRepository> invitationsProvider,
      Provider<NativeTutorInvitations> nativeInvitationsProvider,
      Provider<HelpiBackendClient> backendProvider,
      Provider<NotificationDeviceRegistration> notificationDevicesProvider,
      Provider<FirebaseTutorCredentialKeyRepository> credentialKeysProvider,
      Provider<Context> contextProvider) {
    return new AccountRepositoryImpl_Factory(sessionProvider, databaseProvider, credentialsProvider, invitationsProvider, nativeInvitationsProvider, backendProvider, notificationDevicesProvider, credentialKeysProvider, contextProvider);
  }

  /**
   * Skips the providers entirely, so it can build a repository from objects that already exist.
   * Each call creates a separate repository.
   */
  public static AccountRepositoryImpl newInstance(AccountSessionProvider session,
      RutinaDatabase database, TutorCredentialStore credentials,
      TutorLinkTokenRepository invitations, NativeTutorInvitations nativeInvitations,
      HelpiBackendClient backend, NotificationDeviceRegistration notificationDevices,
      FirebaseTutorCredentialKeyRepository credentialKeys, Context context) {
    return new AccountRepositoryImpl(session, database, credentials, invitations, nativeInvitations, backend, notificationDevices, credentialKeys, context);
  }
}

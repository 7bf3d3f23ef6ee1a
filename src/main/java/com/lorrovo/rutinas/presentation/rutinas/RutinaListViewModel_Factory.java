/*
 * Builds RutinaListViewModel from five dependencies: RutinaRepository, SessionProvider,
 * DuplicarRutinaUseCase, CambiarEstadoRutinaUseCase and RoutineNotificationSender. The constructor
 * and create only store one provider per dependency. get resolves them all and passes them to
 * newInstance, which calls the ViewModel constructor.
 */
package com.lorrovo.rutinas.presentation.rutinas;

import com.lorrovo.rutinas.domain.port.SessionProvider;
import com.lorrovo.rutinas.domain.repository.RoutineNotificationSender;
import com.lorrovo.rutinas.domain.repository.RutinaRepository;
import com.lorrovo.rutinas.domain.usecase.CambiarEstadoRutinaUseCase;
import com.lorrovo.rutinas.domain.usecase.DuplicarRutinaUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RutinaListViewModel_Factory implements Factory<RutinaListViewModel> {
  private final Provider<RutinaRepository> repositoryProvider;

  private final Provider<SessionProvider> sessionProvider;

  private final Provider<DuplicarRutinaUseCase> duplicarProvider;

  private final Provider<CambiarEstadoRutinaUseCase> cambiarEstadoProvider;

  private final Provider<RoutineNotificationSender> notificationSenderProvider;

  /**
   * Stores the providers without resolving any of them, so building the factory does not create
   * the dependencies.
   */
  public RutinaListViewModel_Factory(Provider<RutinaRepository> repositoryProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<DuplicarRutinaUseCase> duplicarProvider,
      Provider<CambiarEstadoRutinaUseCase> cambiarEstadoProvider,
      Provider<RoutineNotificationSender> notificationSenderProvider) {
    this.repositoryProvider = repositoryProvider;
    this.sessionProvider = sessionProvider;
    this.duplicarProvider = duplicarProvider;
    this.cambiarEstadoProvider = cambiarEstadoProvider;
    this.notificationSenderProvider = notificationSenderProvider;
  }

  /**
   * Resolves all five providers on every call, left to right in constructor order, so each call
   * returns a new RutinaListViewModel. An exception from one provider ends the call before the
   * later providers run.
   */
  @Override
  public RutinaListViewModel get() {
    return newInstance(repositoryProvider.get(), sessionProvider.get(), duplicarProvider.get(), cambiarEstadoProvider.get(), notificationSenderProvider.get());
  }

  public static RutinaListViewModel_Factory create(Provider<RutinaRepository> repositoryProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<DuplicarRutinaUseCase> duplicarProvider,
      Provider<CambiarEstadoRutinaUseCase> cambiarEstadoProvider,
      Provider<RoutineNotificationSender> notificationSenderProvider) {
    return new RutinaListViewModel_Factory(repositoryProvider, sessionProvider, duplicarProvider, cambiarEstadoProvider, notificationSenderProvider);
  }

  /**
   * Parameter order must match RutinaListViewModel's constructor. get and create pass their values
   * in this same order, so any reordering must be applied in all three places.
   */
  public static RutinaListViewModel newInstance(RutinaRepository repository, SessionProvider session,
      DuplicarRutinaUseCase duplicar, CambiarEstadoRutinaUseCase cambiarEstado,
      RoutineNotificationSender notificationSender) {
    return new RutinaListViewModel(repository, session, duplicar, cambiarEstado, notificationSender);
  }
}

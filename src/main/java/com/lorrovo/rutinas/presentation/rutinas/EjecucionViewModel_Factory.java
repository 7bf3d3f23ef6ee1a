/*
 * Builds EjecucionViewModel instances from thirteen dependencies: EjecucionRepository, seven use
 * cases, and the session, step message, pictogram, TtsController and LocalStepHelp services. Each
 * dependency is held as a provider and stays unresolved until get runs. get resolves all thirteen
 * and hands them to newInstance, which calls the ViewModel constructor. create mirrors the
 * constructor as a static method, and newInstance serves callers that already hold every
 * dependency. Adding or removing a ViewModel dependency means changing the fields, both
 * constructors, get, create and newInstance together.
 */
package com.lorrovo.rutinas.presentation.rutinas;

import com.lorrovo.rutinas.data.port.LocalStepHelp;
import com.lorrovo.rutinas.domain.port.PictogramProvider;
import com.lorrovo.rutinas.domain.port.SessionProvider;
import com.lorrovo.rutinas.domain.port.StepMessageProvider;
import com.lorrovo.rutinas.domain.repository.EjecucionRepository;
import com.lorrovo.rutinas.domain.usecase.AvanzarPasoUseCase;
import com.lorrovo.rutinas.domain.usecase.FinalizarEjecucionUseCase;
import com.lorrovo.rutinas.domain.usecase.IniciarEjecucionUseCase;
import com.lorrovo.rutinas.domain.usecase.OmitirPasoUseCase;
import com.lorrovo.rutinas.domain.usecase.PausarEjecucionUseCase;
import com.lorrovo.rutinas.domain.usecase.ReanudarEjecucionUseCase;
import com.lorrovo.rutinas.domain.usecase.RetrocederPasoUseCase;
import com.lorrovo.rutinas.presentation.common.TtsController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EjecucionViewModel_Factory implements Factory<EjecucionViewModel> {
  /**
   * Providers for the repository and the seven use cases, declared in the same order as the
   * constructor parameters.
   */
  private final Provider<EjecucionRepository> repositoryProvider;

  private final Provider<IniciarEjecucionUseCase> iniciarProvider;

  private final Provider<AvanzarPasoUseCase> avanzarProvider;

  private final Provider<PausarEjecucionUseCase> pausarProvider;

  private final Provider<ReanudarEjecucionUseCase> reanudarProvider;

  private final Provider<RetrocederPasoUseCase> retrocederProvider;

  private final Provider<OmitirPasoUseCase> omitirProvider;

  private final Provider<FinalizarEjecucionUseCase> finalizarProvider;

  /**
   * Providers for the remaining session, step message, pictogram, TtsController and LocalStepHelp
   * dependencies.
   */
  private final Provider<SessionProvider> sessionProvider;

  private final Provider<StepMessageProvider> stepMessagesProvider;

  private final Provider<PictogramProvider> pictogramProvider;

  private final Provider<TtsController> ttsProvider;

  private final Provider<LocalStepHelp> localStepHelpProvider;

  /**
   * Only stores the thirteen providers; nothing is resolved here, so building the factory creates
   * none of the dependencies.
   */
  public EjecucionViewModel_Factory(Provider<EjecucionRepository> repositoryProvider,
      Provider<IniciarEjecucionUseCase> iniciarProvider,
      Provider<AvanzarPasoUseCase> avanzarProvider, Provider<PausarEjecucionUseCase> pausarProvider,
      Provider<ReanudarEjecucionUseCase> reanudarProvider,
      Provider<RetrocederPasoUseCase> retrocederProvider,
      Provider<OmitirPasoUseCase> omitirProvider,
      Provider<FinalizarEjecucionUseCase> finalizarProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<StepMessageProvider> stepMessagesProvider,
      Provider<PictogramProvider> pictogramProvider, Provider<TtsController> ttsProvider,
      Provider<LocalStepHelp> localStepHelpProvider) {
    this.repositoryProvider = repositoryProvider;
    this.iniciarProvider = iniciarProvider;
    this.avanzarProvider = avanzarProvider;
    this.pausarProvider = pausarProvider;
    this.reanudarProvider = reanudarProvider;
    this.retrocederProvider = retrocederProvider;
    this.omitirProvider = omitirProvider;
    this.finalizarProvider = finalizarProvider;
    this.sessionProvider = sessionProvider;
    this.stepMessagesProvider = stepMessagesProvider;
    this.pictogramProvider = pictogramProvider;
    this.ttsProvider = ttsProvider;
    this.localStepHelpProvider = localStepHelpProvider;
  }

  /**
   * Resolves every provider on each call, in constructor order, so each call produces a new
   * EjecucionViewModel. Java evaluates the arguments left to right, so if one provider throws, the
   * later ones are never queried.
   */
  @Override
  public EjecucionViewModel get() {
    return newInstance(repositoryProvider.get(), iniciarProvider.get(), avanzarProvider.get(), pausarProvider.get(), reanudarProvider.get(), retrocederProvider.get(), omitirProvider.get(), finalizarProvider.get(), sessionProvider.get(), stepMessagesProvider.get(), pictogramProvider.get(), ttsProvider.get(), localStepHelpProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the same thirteen providers in the same order.
   */
  public static EjecucionViewModel_Factory create(
      Provider<EjecucionRepository> repositoryProvider,
      Provider<IniciarEjecucionUseCase> iniciarProvider,
      Provider<AvanzarPasoUseCase> avanzarProvider, Provider<PausarEjecucionUseCase> pausarProvider,
      Provider<ReanudarEjecucionUseCase> reanudarProvider,
      Provider<RetrocederPasoUseCase> retrocederProvider,
      Provider<OmitirPasoUseCase> omitirProvider,
      Provider<FinalizarEjecucionUseCase> finalizarProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<StepMessageProvider> stepMessagesProvider,
      Provider<PictogramProvider> pictogramProvider, Provider<TtsController> ttsProvider,
      Provider<LocalStepHelp> localStepHelpProvider) {
    return new EjecucionViewModel_Factory(repositoryProvider, iniciarProvider, avanzarProvider, pausarProvider, reanudarProvider, retrocederProvider, omitirProvider, finalizarProvider, sessionProvider, stepMessagesProvider, pictogramProvider, ttsProvider, localStepHelpProvider);
  }

  /**
   * The parameter named pictogramProvider is a PictogramProvider instance, not a javax Provider,
   * and is passed straight through. The argument order must match EjecucionViewModel's
   * constructor, and get and create depend on that same order.
   */
  public static EjecucionViewModel newInstance(EjecucionRepository repository,
      IniciarEjecucionUseCase iniciar, AvanzarPasoUseCase avanzar, PausarEjecucionUseCase pausar,
      ReanudarEjecucionUseCase reanudar, RetrocederPasoUseCase retroceder,
      OmitirPasoUseCase omitir, FinalizarEjecucionUseCase finalizar, SessionProvider session,
      StepMessageProvider stepMessages, PictogramProvider pictogramProvider, TtsController tts,
      LocalStepHelp localStepHelp) {
    // No checks happen here, so whatever the providers supplied reaches the ViewModel constructor
    // unchanged.
    return new EjecucionViewModel(repository, iniciar, avanzar, pausar, reanudar, retroceder, omitir, finalizar, session, stepMessages, pictogramProvider, tts, localStepHelp);
  }
}

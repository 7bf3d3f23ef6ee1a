/*
 * Builds RutinaEditorViewModel from a RutinaRepository and a RoutineNotificationConfigRepository.
 * Both are held as providers until get resolves them and passes them to newInstance, which calls
 * the constructor. create is the static counterpart of the constructor.
 */
package com.lorrovo.rutinas.presentation.rutinas;

import com.lorrovo.rutinas.domain.repository.RoutineNotificationConfigRepository;
import com.lorrovo.rutinas.domain.repository.RutinaRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RutinaEditorViewModel_Factory implements Factory<RutinaEditorViewModel> {
  private final Provider<RutinaRepository> repositoryProvider;

  private final Provider<RoutineNotificationConfigRepository> notificationConfigsProvider;

  public RutinaEditorViewModel_Factory(Provider<RutinaRepository> repositoryProvider,
      Provider<RoutineNotificationConfigRepository> notificationConfigsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.notificationConfigsProvider = notificationConfigsProvider;
  }

  /**
   * Resolves both providers on each call, repository first, so every call yields a new
   * RutinaEditorViewModel; an exception from either provider propagates.
   */
  @Override
  public RutinaEditorViewModel get() {
    return newInstance(repositoryProvider.get(), notificationConfigsProvider.get());
  }

  public static RutinaEditorViewModel_Factory create(
      Provider<RutinaRepository> repositoryProvider,
      Provider<RoutineNotificationConfigRepository> notificationConfigsProvider) {
    return new RutinaEditorViewModel_Factory(repositoryProvider, notificationConfigsProvider);
  }

  /**
   * Argument order must match RutinaEditorViewModel's constructor: repository first, then
   * notification configs.
   */
  public static RutinaEditorViewModel newInstance(RutinaRepository repository,
      RoutineNotificationConfigRepository notificationConfigs) {
    return new RutinaEditorViewModel(repository, notificationConfigs);
  }
}

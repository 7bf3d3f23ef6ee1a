/*
 * Exposes the key-set entry from RutinaEditorViewModel_HiltModules.KeyModule as a Dagger factory,
 * reused through a single lazily created instance.
 */
package com.lorrovo.rutinas.presentation.rutinas;

import dagger.internal.Factory;

public final class RutinaEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RutinaEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RutinaEditorViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created on the first call to create, and JVM class initialization makes that
   * creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final RutinaEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RutinaEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

package com.lorrovo.rutinas.presentation.rutinas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers EjecucionViewModel in the class-keyed ViewModel maps. This holder itself cannot be
 * instantiated.
 */
public final class EjecucionViewModel_HiltModules {
  private EjecucionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps EjecucionViewModel's class key to the injectable view model.
     */
    @Binds
    @IntoMap
    @LazyClassKey(EjecucionViewModel.class)
    public abstract ViewModel binds(EjecucionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true only marks the class key as present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(EjecucionViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}

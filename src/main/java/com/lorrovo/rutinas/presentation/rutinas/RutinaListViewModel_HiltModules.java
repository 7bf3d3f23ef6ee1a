package com.lorrovo.rutinas.presentation.rutinas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers RutinaListViewModel in the class-keyed ViewModel maps. This holder itself cannot be
 * instantiated.
 */
public final class RutinaListViewModel_HiltModules {
  private RutinaListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps RutinaListViewModel's class key to the injectable view model.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RutinaListViewModel.class)
    public abstract ViewModel binds(RutinaListViewModel vm);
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
    @LazyClassKey(RutinaListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}

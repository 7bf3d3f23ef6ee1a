/*
 * Registers RutinaEditorViewModel with Hilt's ViewModel support. BindsModule, in the ViewModel
 * component, puts the injected ViewModel into the HiltViewModelMap under its class key. KeyModule,
 * in the activity-retained component, adds that same class key to the key set of ViewModels Hilt
 * builds. Both entries must use the same class as their lazy key.
 */
package com.lorrovo.rutinas.presentation.rutinas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.codegen.OriginatingElement;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@OriginatingElement(
    topLevelClass = RutinaEditorViewModel.class
)
public final class RutinaEditorViewModel_HiltModules {
  private RutinaEditorViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(RutinaEditorViewModel.class)
    public abstract ViewModel binds(RutinaEditorViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(RutinaEditorViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}

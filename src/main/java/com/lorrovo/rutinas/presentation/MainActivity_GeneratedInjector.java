/*
 * Declares the entry point in Hilt's activity component that injects the fields of a MainActivity
 * instance.
 */
package com.lorrovo.rutinas.presentation;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = MainActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface MainActivity_GeneratedInjector {
  /**
   * Hilt calls this with the running activity so that its injected fields get filled.
   */
  void injectMainActivity(MainActivity mainActivity);
}

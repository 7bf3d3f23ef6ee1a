/*
 * Declares the singleton-level entry point whose one method injects fields into the application
 * object; SingletonC implements it, so the root component does that injection.
 */
package com.lorrovo.rutinas;

import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = HelpiRutinasApp.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface HelpiRutinasApp_GeneratedInjector {
  void injectHelpiRutinasApp(HelpiRutinasApp helpiRutinasApp);
}

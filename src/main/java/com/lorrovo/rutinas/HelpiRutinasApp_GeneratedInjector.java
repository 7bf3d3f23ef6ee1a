package com.lorrovo.rutinas;

public interface HelpiRutinasApp_GeneratedInjector {
  /**
   * SingletonC implements this interface, so the root component injects the application instance.
   */
  void injectHelpiRutinasApp(HelpiRutinasApp helpiRutinasApp);
}

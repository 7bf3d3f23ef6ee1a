package com.lorrovo.rutinas.presentation;

/**
 * Implemented by the activity's injection component so that it can inject MainActivity's fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

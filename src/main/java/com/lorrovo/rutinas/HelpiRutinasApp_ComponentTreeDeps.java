package com.lorrovo.rutinas;

/**
 * Empty class with no members, so nothing in this file runs.
 */
public final class HelpiRutinasApp_ComponentTreeDeps {
}

/*
 * Supplies CrashlyticsUtils straight from the module with no other dependencies. get() forwards to
 * the static provideCrashlyticsUtils, and create() is a static way to build the factory around a
 * module.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.util.CrashlyticsUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory
    implements Factory<CrashlyticsUtils> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory(
      LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public CrashlyticsUtils get() {
    // Each call reaches the module again; this factory holds no instance of its own.
    return provideCrashlyticsUtils(module);
  }

  public static
      LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory create(
          LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCrashlyticsUtilsFactory(
        module);
  }

  public static CrashlyticsUtils provideCrashlyticsUtils(LanravoApplicationModule instance) {
    // Throws NullPointerException if the module returns null, so an injected CrashlyticsUtils is
    // never null.
    return Preconditions.checkNotNullFromProvides(instance.provideCrashlyticsUtils());
  }
}

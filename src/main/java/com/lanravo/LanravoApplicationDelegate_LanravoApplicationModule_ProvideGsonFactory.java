/*
 * Supplies a Gson instance from the module's provideGson. get() and the static provideGson differ
 * only in that the latter takes the module directly.
 */
package com.lanravo;

import com.google.gson.Gson;
import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideGsonFactory
        implements Factory<Gson> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideGsonFactory(LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideGsonFactory create(
          LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideGsonFactory(module);
  }

  public static Gson provideGson(LanravoApplicationModule instance) {
    // Throws NullPointerException if the module yields null. Nothing is cached, so whether callers
    // share one Gson depends on the module.
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }
}

/*
 * Hands out the Application held by the module: get() delegates to the static provideApplication,
 * which calls the module and throws a NullPointerException through Dagger's Preconditions if the
 * module returns null.
 */
package com.lanravo;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideApplicationFactory implements Factory<Application> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideApplicationFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApplication(module);
  }

  /**
   * create is equivalent to the constructor; either can build the factory.
   */
  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideApplicationFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideApplicationFactory(module);
  }

  public static Application provideApplication(
      LanravoApplicationDelegate.LanravoApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideApplication());
  }
}

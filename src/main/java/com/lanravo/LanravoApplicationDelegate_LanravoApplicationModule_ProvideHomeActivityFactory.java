/*
 * Supplies a HomeActivity from the module's provideHomeActivity, with get() forwarding to the
 * static method.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.activity.home.HomeActivity;

import dagger.internal.Factory;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory
    implements Factory<HomeActivity> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory(
      LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public HomeActivity get() {
    return provideHomeActivity(module);
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory create(
      LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideHomeActivityFactory(module);
  }

  public static HomeActivity provideHomeActivity(LanravoApplicationModule instance) {
    // The module's result is returned without checkNotNullFromProvides, so a null reaches the
    // injection site unchanged, unlike in the Gson or Context factories.
    return instance.provideHomeActivity();
  }
}

/*
 * Supplies an Activity from the module's provideCurrentActivity. get() delegates to the static
 * provideCurrentActivity, which takes the module directly.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;

import dagger.internal.Factory;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory
    implements Factory<Activity> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory(
      LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public Activity get() {
    return provideCurrentActivity(module);
  }

  public static
      LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory create(
          LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCurrentActivityFactory(
        module);
  }

  public static Activity provideCurrentActivity(LanravoApplicationModule instance) {
    // No checkNotNullFromProvides wrapper is applied here, so a null from the module is passed
    // straight through to whoever injects the Activity.
    return instance.provideCurrentActivity();
  }
}

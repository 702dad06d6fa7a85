/*
 * Supplies the WelcomeActivity by calling the module's no-argument provideWelcomeActivity; it
 * holds only the module and needs no other bindings.
 */
package com.lanravo;

import com.lanravo.activity.WelcomeActivity;

import dagger.internal.Factory;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory
    implements Factory<WelcomeActivity> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public WelcomeActivity get() {
    return provideWelcomeActivity(module);
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideWelcomeActivityFactory(
        module);
  }

  public static WelcomeActivity provideWelcomeActivity(
      LanravoApplicationDelegate.LanravoApplicationModule instance) {
    // Unlike the other provider factories, the result is returned without a not-null check, so a
    // null from the module reaches the consumer as is.
    return instance.provideWelcomeActivity();
  }
}

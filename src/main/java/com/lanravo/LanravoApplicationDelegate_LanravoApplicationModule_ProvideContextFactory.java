/*
 * Supplies the Context held by the module: get() calls provideContext with no other inputs, and
 * the static provideContext rejects a null return with NullPointerException.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideContextFactory
    implements Factory<Context> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideContextFactory(
      LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideContextFactory create(
      LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideContextFactory(module);
  }

  /**
   * No providers are involved, so this can be called directly with only the module; each call goes
   * back to the module's provideContext.
   */
  public static Context provideContext(LanravoApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}

/*
 * Supplies a LanravoControlCenter by passing a provided Context to the module's
 * provideControlCenter. get() resolves the Context and hands off to the static
 * provideControlCenter, while create() only bundles the module and provider.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds LanravoControlCenter from whatever Context the injected provider returns. That Context is
 * fetched again on every get().
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideControlCenterFactory
    implements Factory<LanravoControlCenter> {
  private final LanravoApplicationModule module;
  private final Provider<Context> contextProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideControlCenterFactory(
      LanravoApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LanravoControlCenter get() {
    // No instance is kept here, so each get() makes the module build through provideControlCenter
    // again.
    return provideControlCenter(module, contextProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideControlCenterFactory
      create(LanravoApplicationModule module, Provider<Context> contextProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideControlCenterFactory(
        module, contextProvider);
  }

  public static LanravoControlCenter provideControlCenter(
      LanravoApplicationModule instance, Context context) {
    // A null control center from the module throws NullPointerException rather than reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.provideControlCenter(context));
  }
}

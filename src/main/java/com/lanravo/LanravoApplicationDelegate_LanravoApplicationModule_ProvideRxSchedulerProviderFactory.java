/*
 * Supplies RxJavaHelper.RxSchedulerProvider from the module with no other inputs; get() forwards
 * to the static provideRxSchedulerProvider.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.util.Rx.RxJavaHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideRxSchedulerProviderFactory
        implements Factory<RxJavaHelper.RxSchedulerProvider> {
  private final LanravoApplicationModule module;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideRxSchedulerProviderFactory(LanravoApplicationModule module) {
    this.module = module;
  }

  @Override
  public RxJavaHelper.RxSchedulerProvider get() {
    // Each call asks the module again; this factory keeps no scheduler provider of its own.
    return provideRxSchedulerProvider(module);
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideRxSchedulerProviderFactory create(
          LanravoApplicationModule module) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideRxSchedulerProviderFactory(module);
  }

  public static RxJavaHelper.RxSchedulerProvider provideRxSchedulerProvider(LanravoApplicationModule instance) {
    // Throws NullPointerException if the module returns null, so code taking an injected
    // RxSchedulerProvider can skip its own null check.
    return Preconditions.checkNotNullFromProvides(instance.provideRxSchedulerProvider());
  }
}

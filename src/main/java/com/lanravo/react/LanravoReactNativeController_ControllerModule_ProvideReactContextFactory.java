/*
 * Supplies a ReactContext to Dagger by asking ControllerModule.provideReactContext for one, using
 * a LanravoReactBridge from the bridge provider. The module and the bridge provider are fixed when
 * the factory is built through its constructor or create. Each get fetches a bridge and calls the
 * module again, so this factory caches no context.
 */
package com.lanravo.react;

import com.facebook.react.bridge.ReactContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanravoReactNativeController_ControllerModule_ProvideReactContextFactory
        implements Factory<ReactContext> {
  private final LanravoReactNativeController.ControllerModule module;

  private final Provider<LanravoReactBridge> bridgeProvider;

  public LanravoReactNativeController_ControllerModule_ProvideReactContextFactory(
      LanravoReactNativeController.ControllerModule module,
      Provider<LanravoReactBridge> bridgeProvider) {
    this.module = module;
    this.bridgeProvider = bridgeProvider;
  }

  @Override
  public ReactContext get() {
    // The bridge is taken from its provider on every get, so the module always works with whatever
    // bridge the provider currently returns.
    return provideReactContext(module, bridgeProvider.get());
  }

  public static LanravoReactNativeController_ControllerModule_ProvideReactContextFactory create(
      LanravoReactNativeController.ControllerModule module,
      Provider<LanravoReactBridge> bridgeProvider) {
    return new LanravoReactNativeController_ControllerModule_ProvideReactContextFactory(
        module, bridgeProvider);
  }

  public static ReactContext provideReactContext(
      LanravoReactNativeController.ControllerModule instance, LanravoReactBridge bridge) {
    // The static form lets callers run the module method with a bridge they already hold, without
    // going through a factory instance.
    return instance.provideReactContext(bridge);
  }
}

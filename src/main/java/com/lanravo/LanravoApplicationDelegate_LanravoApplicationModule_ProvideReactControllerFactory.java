/*
 * Supplies a LanravoReactNativeController from the module's provideReactController, passing it the
 * AppComponent obtained through a Provider. get() resolves the component and delegates to the
 * static provideReactController, which wraps the module call in a null check. create() only pairs
 * the module with the provider.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.AppComponent;
import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.react.LanravoReactNativeController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds LanravoReactNativeController from the AppComponent as a whole. The component must be
 * obtainable whenever get() runs.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideReactControllerFactory
        implements Factory<LanravoReactNativeController> {
  private final LanravoApplicationModule module;
  private final Provider<AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideReactControllerFactory(
          LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public LanravoReactNativeController get() {
    // No controller is stored in this class, so each call reaches the module again with whatever
    // component the provider returns at that moment.
    return provideReactController(module, parentComponentProvider.get());
  }

  public static
  LanravoApplicationDelegate_LanravoApplicationModule_ProvideReactControllerFactory create(
          LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideReactControllerFactory(
            module, parentComponentProvider);
  }

  public static LanravoReactNativeController provideReactController(
          LanravoApplicationModule instance, AppComponent parentComponent) {
    // A null controller from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideReactController(parentComponent));
  }
}

/*
 * Produces a LanravoAssetManager on each get() call and keeps no copy of it, so any reuse of one
 * instance must come from the module or from whatever wraps this factory. A null result from the
 * module is rejected by the precondition check in the static method.
 */
package com.lanravo;

import com.lanravo.storage.LanravoAssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies LanravoAssetManager through the module, resolving the parent AppComponent first.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideAssetManagerFactory implements Factory<LanravoAssetManager> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  /**
   * Kept as a Provider, so the AppComponent is looked up when get() runs, not when the factory is
   * constructed.
   */
  private final Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideAssetManagerFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public LanravoAssetManager get() {
    return provideAssetManager(module, parentComponentProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideAssetManagerFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideAssetManagerFactory(module, parentComponentProvider);
  }

  /**
   * Static, so code holding a module and a component can obtain the asset manager without building
   * a factory.
   */
  public static LanravoAssetManager provideAssetManager(
      LanravoApplicationDelegate.LanravoApplicationModule instance,
      LanravoApplicationDelegate.AppComponent parentComponent) {
    return Preconditions.checkNotNullFromProvides(instance.provideAssetManager(parentComponent));
  }
}

/*
 * Supplies the ThemeManager to the Dagger graph by calling the module's provideThemeManager with
 * the parent AppComponent. Each get() looks the component up again through its provider and
 * rejects a null result. The static create() and provideThemeManager let a generated component
 * either keep this factory or call the module directly.
 */
package com.lanravo;

import com.lanravo.storage.LanravoAssetManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideThemeManagerFactory implements
    Factory<LanravoAssetManager.ThemeManager> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  private final Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideThemeManagerFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public LanravoAssetManager.ThemeManager get() {
    return provideThemeManager(module, parentComponentProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideThemeManagerFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideThemeManagerFactory(
        module, parentComponentProvider);
  }

  public static LanravoAssetManager.ThemeManager provideThemeManager(
      LanravoApplicationDelegate.LanravoApplicationModule instance,
      LanravoApplicationDelegate.AppComponent parentComponent) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing binding fails here rather than at the consumer.
    return Preconditions.checkNotNullFromProvides(instance.provideThemeManager(parentComponent));
  }
}

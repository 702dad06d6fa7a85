/*
 * Supplies PreferencesManager.DefaultManager by giving the whole AppComponent to the module's
 * provideDefaultPreferencesManager. The component comes through a Provider and is fetched on each
 * get(), so it must be obtainable at that moment. The static provideDefaultPreferencesManager
 * holds the actual module call and its null check.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.AppComponent;
import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class
LanravoApplicationDelegate_LanravoApplicationModule_ProvideDefaultPreferencesManagerFactory
    implements Factory<PreferencesManager.DefaultManager> {
  private final LanravoApplicationModule module;
  /**
   * Held as a Provider, so the AppComponent is only looked up when get() runs, not when the
   * factory is created.
   */
  private final Provider<AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideDefaultPreferencesManagerFactory(
      LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public PreferencesManager.DefaultManager get() {
    return provideDefaultPreferencesManager(module, parentComponentProvider.get());
  }

  public static
  LanravoApplicationDelegate_LanravoApplicationModule_ProvideDefaultPreferencesManagerFactory create(
      LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideDefaultPreferencesManagerFactory(
        module, parentComponentProvider);
  }

  public static PreferencesManager.DefaultManager provideDefaultPreferencesManager(
      LanravoApplicationModule instance, AppComponent parentComponent) {
    // A null manager from the module throws NullPointerException instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.provideDefaultPreferencesManager(parentComponent));
  }
}

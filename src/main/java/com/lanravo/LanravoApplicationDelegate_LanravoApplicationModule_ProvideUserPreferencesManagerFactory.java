/*
 * Supplies the PreferencesManager.UserManager by handing the parent AppComponent to the module's
 * provideUserPreferencesManager. The component is looked up through its provider on every get(),
 * and a null result from the module makes the not-null check throw. The static create() and
 * provideUserPreferencesManager let a generated component keep this factory or call the module
 * directly.
 */
package com.lanravo;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserPreferencesManagerFactory implements
    Factory<PreferencesManager.UserManager> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  private final Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserPreferencesManagerFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public PreferencesManager.UserManager get() {
    // Nothing is cached here: each call asks the module again, so the same instance comes back
    // only if the module or an enclosing scope keeps one.
    return provideUserPreferencesManager(module, parentComponentProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserPreferencesManagerFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserPreferencesManagerFactory(
        module, parentComponentProvider);
  }

  public static PreferencesManager.UserManager provideUserPreferencesManager(
      LanravoApplicationDelegate.LanravoApplicationModule instance,
      LanravoApplicationDelegate.AppComponent parentComponent) {
    return Preconditions.checkNotNullFromProvides(instance.provideUserPreferencesManager(parentComponent));
  }
}

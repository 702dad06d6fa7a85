/*
 * Supplies PreferencesManager.LanravoManager by passing the AppComponent to the module's
 * provideLanravoPreferencesManager. The component is resolved from a Provider at get() time. get()
 * resolves and delegates to the static method, which applies the null check.
 */
package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.AppComponent;
import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds LanravoManager from the AppComponent as a whole. That manager also feeds the Cognito and
 * event-ingestion factories, so it must be obtainable before they run.
 */
public final class
LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoPreferencesManagerFactory
    implements Factory<PreferencesManager.LanravoManager> {
  private final LanravoApplicationModule module;
  /**
   * Looked up on each get(), so the component must be available then, not only when this factory
   * is created.
   */
  private final Provider<AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoPreferencesManagerFactory(
      LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public PreferencesManager.LanravoManager get() {
    // Each call makes a fresh request to the module. Any sharing of one LanravoManager between the
    // Cognito and event-ingestion factories has to come from how their providers are wired, not
    // from this class.
    return provideLanravoPreferencesManager(module, parentComponentProvider.get());
  }

  public static
  LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoPreferencesManagerFactory create(
      LanravoApplicationModule module, Provider<AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoPreferencesManagerFactory(
        module, parentComponentProvider);
  }

  public static PreferencesManager.LanravoManager provideLanravoPreferencesManager(
      LanravoApplicationModule instance, LanravoApplicationDelegate.AppComponent parentComponent) {
    return Preconditions.checkNotNullFromProvides(instance.provideLanravoPreferencesManager(parentComponent));
  }
}

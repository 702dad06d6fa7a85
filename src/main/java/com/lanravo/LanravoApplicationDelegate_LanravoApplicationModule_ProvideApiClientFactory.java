/*
 * Builds an ApiClient each time get() is called by resolving the parent AppComponent from its
 * provider and passing it to the module's provideApiClient. The static provideApiClient wraps that
 * call in Dagger's Preconditions check, so a null result from the module throws instead of
 * reaching a consumer.
 */
package com.lanravo;

import com.lanravo.api.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideApiClientFactory implements Factory<ApiClient> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  /**
   * Resolved on every get() rather than at construction, so the component is needed only when an
   * ApiClient is actually requested.
   */
  private final Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideApiClientFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    this.module = module;
    this.parentComponentProvider = parentComponentProvider;
  }

  @Override
  public ApiClient get() {
    return provideApiClient(module, parentComponentProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideApiClientFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module,
      Provider<LanravoApplicationDelegate.AppComponent> parentComponentProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideApiClientFactory(module, parentComponentProvider);
  }

  public static ApiClient provideApiClient(
      LanravoApplicationDelegate.LanravoApplicationModule instance,
      LanravoApplicationDelegate.AppComponent parentComponent) {
    return Preconditions.checkNotNullFromProvides(instance.provideApiClient(parentComponent));
  }
}

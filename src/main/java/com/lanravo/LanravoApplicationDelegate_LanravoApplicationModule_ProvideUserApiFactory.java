/*
 * Supplies the UserApi binding by asking the module's provideUserApi to build it from an
 * ApiClient. Each get() pulls the ApiClient from its provider again, so whether calls share a
 * client depends on that provider's scoping.
 */
package com.lanravo;

import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserApiFactory implements
    Factory<UserApi> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  private final Provider<ApiClient> apiClientProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserApiFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module, Provider<ApiClient> apiClientProvider) {
    this.module = module;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public UserApi get() {
    return provideUserApi(module, apiClientProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserApiFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module, Provider<ApiClient> apiClientProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideUserApiFactory(module, apiClientProvider);
  }

  public static UserApi provideUserApi(LanravoApplicationDelegate.LanravoApplicationModule instance,
      ApiClient apiClient) {
    // Throws a NullPointerException when the module returns null, so null is never injected as a
    // UserApi.
    return Preconditions.checkNotNullFromProvides(instance.provideUserApi(apiClient));
  }
}

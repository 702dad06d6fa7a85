package com.lanravo;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds LanravoApi from an ApiClient. The ApiClient is fetched from its provider on every get().
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoApiFactory
    implements Factory<LanravoApi> {
  private final LanravoApplicationModule module;
  private final Provider<ApiClient> apiClientProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoApiFactory(
      LanravoApplicationModule module, Provider<ApiClient> apiClientProvider) {
    this.module = module;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public LanravoApi get() {
    return provideLanravoApi(module, apiClientProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoApiFactory create(
      LanravoApplicationModule module, Provider<ApiClient> apiClientProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideLanravoApiFactory(
        module, apiClientProvider);
  }

  /**
   * Static so a caller with an ApiClient in hand can skip the provider. A null LanravoApi from the
   * module throws NullPointerException.
   */
  public static LanravoApi provideLanravoApi(
      LanravoApplicationModule instance, ApiClient apiClient) {
    return Preconditions.checkNotNullFromProvides(instance.provideLanravoApi(apiClient));
  }
}

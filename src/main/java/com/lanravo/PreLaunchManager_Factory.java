/*
 * Dagger factory that builds a new PreLaunchManager on each get() by reading the context,
 * ApiClient, LanravoApi and UserApi providers and passing the results to the constructor through
 * newInstance.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.UserApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreLaunchManager_Factory implements Factory<PreLaunchManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<LanravoApi> lanravoApiProvider;

  private final Provider<UserApi> userApiProvider;

  public PreLaunchManager_Factory(Provider<Context> contextProvider,
      Provider<ApiClient> apiClientProvider, Provider<LanravoApi> lanravoApiProvider,
      Provider<UserApi> userApiProvider) {
    this.contextProvider = contextProvider;
    this.apiClientProvider = apiClientProvider;
    this.lanravoApiProvider = lanravoApiProvider;
    this.userApiProvider = userApiProvider;
  }

  /**
   * Static entry point equivalent to the constructor; the providers are only stored here and not
   * read until get().
   */
  public static PreLaunchManager_Factory create(Provider<Context> contextProvider,
      Provider<ApiClient> apiClientProvider, Provider<LanravoApi> lanravoApiProvider,
      Provider<UserApi> userApiProvider) {
    return new PreLaunchManager_Factory(contextProvider, apiClientProvider, lanravoApiProvider, userApiProvider);
  }

  /**
   * Builds a manager from ready instances without any providers, so code that already holds the
   * four dependencies can construct one directly.
   */
  public static PreLaunchManager newInstance(Context context, ApiClient apiClient,
      LanravoApi lanravoApi, UserApi userApi) {
    return new PreLaunchManager(context, apiClient, lanravoApi, userApi);
  }

  @Override
  public PreLaunchManager get() {
    // Providers are read in constructor order: context, API client, LanravoApi, UserApi.
    return newInstance(contextProvider.get(), apiClientProvider.get(), lanravoApiProvider.get(), userApiProvider.get());
  }
}

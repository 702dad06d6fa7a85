/*
 * Dagger factory that builds an AdHocHttpClient through its no-argument constructor and then
 * field-injects the OkHttpClient taken from the provider, so each get call yields a new, fully
 * injected instance.
 */
package com.lanravo.util;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AdHocHttpClient_Factory implements Factory<AdHocHttpClient> {
  private final Provider<OkHttpClient> mClientProvider;

  public AdHocHttpClient_Factory(Provider<OkHttpClient> mClientProvider) {
    this.mClientProvider = mClientProvider;
  }

  @Override
  public AdHocHttpClient get() {
    AdHocHttpClient instance = newInstance();
    // Injection happens after construction, so the client field is null until this line runs.
    AdHocHttpClient_MembersInjector.injectMClient(instance, mClientProvider.get());
    return instance;
  }

  public static AdHocHttpClient_Factory create(Provider<OkHttpClient> mClientProvider) {
    return new AdHocHttpClient_Factory(mClientProvider);
  }

  public static AdHocHttpClient newInstance() {
    return new AdHocHttpClient();
  }
}

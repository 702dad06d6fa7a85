/*
 * Sets AdHocHttpClient's mClient field to an OkHttpClient from the given provider. Each
 * injectMembers call asks the provider again.
 */
package com.lanravo.util;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AdHocHttpClient_MembersInjector implements MembersInjector<AdHocHttpClient> {
  private final Provider<OkHttpClient> mClientProvider;

  public AdHocHttpClient_MembersInjector(Provider<OkHttpClient> mClientProvider) {
    this.mClientProvider = mClientProvider;
  }

  public static MembersInjector<AdHocHttpClient> create(Provider<OkHttpClient> mClientProvider) {
    return new AdHocHttpClient_MembersInjector(mClientProvider);
  }

  @Override
  public void injectMembers(AdHocHttpClient instance) {
    injectMClient(instance, mClientProvider.get());
  }

  public static void injectMClient(AdHocHttpClient instance, OkHttpClient mClient) {
    // Plain field assignment, so mClient must stay visible within this package.
    instance.mClient = mClient;
  }
}

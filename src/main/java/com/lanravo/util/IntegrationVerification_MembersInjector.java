/*
 * Dagger members injector for IntegrationVerification: the constructor or create keeps one
 * provider per field, and injectMembers asks each provider for a value only when it runs and
 * writes it straight into the instance, the context first and then the asset manager. The two
 * static inject methods each set a single field and can also be called on their own.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.storage.LanravoAssetManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the two injected fields on an existing IntegrationVerification instance.
 */
public final class IntegrationVerification_MembersInjector implements MembersInjector<IntegrationVerification> {
  private final Provider<Context> mContextProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  public IntegrationVerification_MembersInjector(Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    this.mContextProvider = mContextProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
  }

  public static MembersInjector<IntegrationVerification> create(
      Provider<Context> mContextProvider, Provider<LanravoAssetManager> mAssetManagerProvider) {
    return new IntegrationVerification_MembersInjector(mContextProvider, mAssetManagerProvider);
  }

  @Override
  public void injectMembers(IntegrationVerification instance) {
    // Each injectMembers call asks the providers again, so whether two instances end up sharing a
    // value is up to the providers.
    injectMContext(instance, mContextProvider.get());
    injectMAssetManager(instance, mAssetManagerProvider.get());
  }

  public static void injectMContext(IntegrationVerification instance, Context mContext) {
    // A direct field write, which compiles only because the field is not private to
    // IntegrationVerification.
    instance.mContext = mContext;
  }

  public static void injectMAssetManager(IntegrationVerification instance,
      LanravoAssetManager mAssetManager) {
    instance.mAssetManager = mAssetManager;
  }
}

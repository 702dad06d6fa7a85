/*
 * Builds an IntegrationVerification for Dagger from two providers, a Context and a
 * LanravoAssetManager. The object is made with its empty constructor, and both dependencies are
 * then set as fields rather than passed in.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.storage.LanravoAssetManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IntegrationVerification_Factory implements Factory<IntegrationVerification> {
  private final Provider<Context> mContextProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  public IntegrationVerification_Factory(Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    this.mContextProvider = mContextProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
  }

  @Override
  public IntegrationVerification get() {
    IntegrationVerification instance = newInstance();
    IntegrationVerification_MembersInjector.injectMContext(instance, mContextProvider.get());
    IntegrationVerification_MembersInjector.injectMAssetManager(instance, mAssetManagerProvider.get());
    return instance;
  }

  public static IntegrationVerification_Factory create(Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    return new IntegrationVerification_Factory(mContextProvider, mAssetManagerProvider);
  }

  public static IntegrationVerification newInstance() {
    return new IntegrationVerification();
  }
}

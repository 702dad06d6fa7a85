/*
 * Builds ETagInterceptor objects for Dagger. get creates an empty interceptor through newInstance,
 * then sets its two fields through the members injector, taking a fresh value from each provider
 * on every call. create wraps the two providers once. newInstance alone returns an interceptor
 * whose fields are not yet set.
 */
package com.lanravo.api;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanravoInterceptor_ETagInterceptor_Factory implements Factory<LanravoInterceptor.ETagInterceptor> {
  private final Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  public LanravoInterceptor_ETagInterceptor_Factory(
      Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    this.mLanravoManagerProvider = mLanravoManagerProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
  }

  @Override
  public LanravoInterceptor.ETagInterceptor get() {
    // Both fields are set only after construction finishes, so they hold no value while the
    // interceptor's constructor runs.
    LanravoInterceptor.ETagInterceptor instance = newInstance();
    LanravoInterceptor_ETagInterceptor_MembersInjector.injectMLanravoManager(
        instance, mLanravoManagerProvider.get());
    LanravoInterceptor_ETagInterceptor_MembersInjector.injectMAssetManager(
        instance, mAssetManagerProvider.get());
    return instance;
  }

  public static LanravoInterceptor_ETagInterceptor_Factory create(
      Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    return new LanravoInterceptor_ETagInterceptor_Factory(
        mLanravoManagerProvider, mAssetManagerProvider);
  }

  public static LanravoInterceptor.ETagInterceptor newInstance() {
    return new LanravoInterceptor.ETagInterceptor();
  }
}

/*
 * Sets the two @Inject fields of LanravoInterceptor.ETagInterceptor, the preferences manager and
 * the asset manager. The providers are kept from construction. injectMembers takes one value from
 * each per call and hands it to a static setter, which can also be called on its own.
 */
package com.lanravo.api;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LanravoInterceptor_ETagInterceptor_MembersInjector implements MembersInjector<LanravoInterceptor.ETagInterceptor> {
  private final Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  public LanravoInterceptor_ETagInterceptor_MembersInjector(
      Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    this.mLanravoManagerProvider = mLanravoManagerProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
  }

  public static MembersInjector<LanravoInterceptor.ETagInterceptor> create(
      Provider<PreferencesManager.LanravoManager> mLanravoManagerProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider) {
    return new LanravoInterceptor_ETagInterceptor_MembersInjector(
        mLanravoManagerProvider, mAssetManagerProvider);
  }

  /**
   * mLanravoManager is set before mAssetManager, each from its own provider.get() call per
   * injection.
   */
  @Override
  public void injectMembers(LanravoInterceptor.ETagInterceptor instance) {
    injectMLanravoManager(instance, mLanravoManagerProvider.get());
    injectMAssetManager(instance, mAssetManagerProvider.get());
  }

  /**
   * Direct field write; the interceptor's field must be visible within this package.
   */
  public static void injectMLanravoManager(LanravoInterceptor.ETagInterceptor instance,
      PreferencesManager.LanravoManager mLanravoManager) {
    instance.mLanravoManager = mLanravoManager;
  }

  public static void injectMAssetManager(LanravoInterceptor.ETagInterceptor instance,
      LanravoAssetManager mAssetManager) {
    instance.mAssetManager = mAssetManager;
  }
}

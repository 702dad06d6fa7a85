/*
 * Dagger members injector that assigns ReportScoreManager's three @Inject fields from providers.
 * injectMembers asks each provider for a value on every call and sets UserApi, DeviceUtils and the
 * preferences manager in that order. The static inject methods let ReportScoreManager_Factory set
 * each field on a freshly built instance without creating an injector.
 */
package com.lanravo.security;

import com.lanravo.api.UserApi;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Writes the injected fields directly. mLanravoPreferences is package-private, so this class must
 * stay in the manager's package.
 */
public final class ReportScoreManager_MembersInjector implements MembersInjector<ReportScoreManager> {
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public ReportScoreManager_MembersInjector(Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  public static MembersInjector<ReportScoreManager> create(Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new ReportScoreManager_MembersInjector(mUserApiProvider, mDeviceUtilsProvider, mLanravoPreferencesProvider);
  }

  @Override
  public void injectMembers(ReportScoreManager instance) {
    // Each get() is a separate provider request, so whether instances are shared depends on the
    // provider's binding.
    injectMUserApi(instance, mUserApiProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  /**
   * Plain field writes with no null check; a null from a provider is stored as is.
   */
  public static void injectMUserApi(ReportScoreManager instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  public static void injectMDeviceUtils(ReportScoreManager instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMLanravoPreferences(ReportScoreManager instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }
}

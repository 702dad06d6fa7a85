/*
 * Dagger factory that creates a ReportScoreManager with its no-argument constructor, then sets its
 * three injected fields through the members injector's static methods. Each get() call builds a
 * new instance and takes one value from each provider.
 */
package com.lanravo.security;

import com.lanravo.api.UserApi;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportScoreManager_Factory implements Factory<ReportScoreManager> {
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public ReportScoreManager_Factory(Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  @Override
  public ReportScoreManager get() {
    // Construction comes first, so the injected fields are still null inside the constructor.
    ReportScoreManager instance = newInstance();
    ReportScoreManager_MembersInjector.injectMUserApi(instance, mUserApiProvider.get());
    ReportScoreManager_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    ReportScoreManager_MembersInjector.injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    return instance;
  }

  public static ReportScoreManager_Factory create(Provider<UserApi> mUserApiProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new ReportScoreManager_Factory(mUserApiProvider, mDeviceUtilsProvider, mLanravoPreferencesProvider);
  }

  /**
   * Returns an uninjected instance; the caller must set the fields before use.
   */
  public static ReportScoreManager newInstance() {
    return new ReportScoreManager();
  }
}

/*
 * Fills the injected fields of an already constructed DeviceUtils. It writes them directly, which
 * the package-visible fields allow from this package. injectMembers resolves Context and
 * preferences immediately but hands over the Activity provider unresolved. The static setters are
 * public so that DeviceUtils_Factory can reuse them without creating an injector instance.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

public final class DeviceUtils_MembersInjector implements MembersInjector<DeviceUtils> {
  private final Provider<Context> mContextProvider;

  private final Provider<Activity> mActivityProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public DeviceUtils_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mContextProvider = mContextProvider;
    this.mActivityProvider = mActivityProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  public static MembersInjector<DeviceUtils> create(
      Provider<Context> mContextProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new DeviceUtils_MembersInjector(
        mContextProvider, mActivityProvider, mLanravoPreferencesProvider);
  }

  @Override
  public void injectMembers(DeviceUtils instance) {
    injectMContext(instance, mContextProvider.get());
    // The provider is stored rather than resolved, so the activity is fetched lazily on each use
    // inside DeviceUtils.
    injectMActivity(instance, mActivityProvider);
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  public static void injectMContext(DeviceUtils instance, Context mContext) {
    instance.mContext = mContext;
  }

  /**
   * The "Current" qualifier matches the one on DeviceUtils.mActivity, which selects which Activity
   * binding this setter carries.
   */
  @Named("Current")
  public static void injectMActivity(DeviceUtils instance, Provider<Activity> mActivity) {
    instance.mActivity = mActivity;
  }

  public static void injectMLanravoPreferences(
      DeviceUtils instance, PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }
}

/*
 * Builds DeviceUtils by calling its no-argument constructor, then filling its injected fields
 * through DeviceUtils_MembersInjector's static setters. The Context and preferences manager are
 * resolved when get() runs. The Activity provider is stored as it is, so the activity is looked up
 * only when DeviceUtils asks for it.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceUtils_Factory implements Factory<DeviceUtils> {
  private final Provider<Context> mContextProvider;

  private final Provider<Activity> mActivityProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public DeviceUtils_Factory(
      Provider<Context> mContextProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mContextProvider = mContextProvider;
    this.mActivityProvider = mActivityProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  @Override
  public DeviceUtils get() {
    // newInstance works because this class shares DeviceUtils' package and can reach its
    // package-private constructor.
    DeviceUtils instance = newInstance();
    DeviceUtils_MembersInjector.injectMContext(instance, mContextProvider.get());
    // The Provider itself is passed, not provider.get(), so each later lookup returns whatever
    // activity is current then.
    DeviceUtils_MembersInjector.injectMActivity(instance, mActivityProvider);
    DeviceUtils_MembersInjector.injectMLanravoPreferences(
        instance, mLanravoPreferencesProvider.get());
    return instance;
  }

  public static DeviceUtils_Factory create(
      Provider<Context> mContextProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new DeviceUtils_Factory(
        mContextProvider, mActivityProvider, mLanravoPreferencesProvider);
  }

  public static DeviceUtils newInstance() {
    return new DeviceUtils();
  }
}

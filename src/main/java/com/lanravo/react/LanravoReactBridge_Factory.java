/*
 * Supplies LanravoReactBridge instances for the dependency graph: get() makes a bare bridge, then
 * hands each of its eight fields to the matching static setter in
 * LanravoReactBridge_MembersInjector. The providers are captured once in the constructor and
 * queried again on every get(). Whether two bridges share a dependency therefore depends on how
 * that dependency is bound. Seven values are unwrapped here, while the Activity provider is stored
 * as a provider.
 */
package com.lanravo.react;

import android.app.Activity;
import android.app.Application;

import com.google.gson.Gson;
import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates LanravoReactBridge with its no-argument constructor and then sets all eight fields, so
 * none of them is available inside that constructor.
 */
public final class LanravoReactBridge_Factory implements Factory<LanravoReactBridge> {
  private final Provider<Application> mApplicationProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<Activity> mActivityProvider;

  private final Provider<PreferencesManager.DefaultManager> mDefaultPreferencesProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesProvider;

  private final Provider<LanravoReactBridge.PackageLoader> mPackageLoaderProvider;

  private final Provider<Gson> mGsonProvider;

  public LanravoReactBridge_Factory(
      Provider<Application> mApplicationProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider,
      Provider<LanravoReactBridge.PackageLoader> mPackageLoaderProvider,
      Provider<Gson> mGsonProvider) {
    this.mApplicationProvider = mApplicationProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mActivityProvider = mActivityProvider;
    this.mDefaultPreferencesProvider = mDefaultPreferencesProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mUserPreferencesProvider = mUserPreferencesProvider;
    this.mPackageLoaderProvider = mPackageLoaderProvider;
    this.mGsonProvider = mGsonProvider;
  }

  @Override
  public LanravoReactBridge get() {
    // The bridge is returned only after every setter below has run; until then its fields are
    // null.
    LanravoReactBridge instance = newInstance();
    LanravoReactBridge_MembersInjector.injectMApplication(instance, mApplicationProvider.get());
    LanravoReactBridge_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    // Kept as a provider, so the bridge holds no Activity from creation time and can read the
    // current one through it when needed.
    LanravoReactBridge_MembersInjector.injectMActivity(instance, mActivityProvider);
    // Three distinct preference types, each from its own binding; swapping them would not compile,
    // because each setter takes its specific type.
    LanravoReactBridge_MembersInjector.injectMDefaultPreferences(instance, mDefaultPreferencesProvider.get());
    LanravoReactBridge_MembersInjector.injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    LanravoReactBridge_MembersInjector.injectMUserPreferences(instance, mUserPreferencesProvider.get());
    // Getting the loader can build one through LanravoReactBridge_PackageLoader_Factory, which in
    // turn fills the loader's Context, preferences and Activity provider.
    LanravoReactBridge_MembersInjector.injectMPackageLoader(instance, mPackageLoaderProvider.get());
    LanravoReactBridge_MembersInjector.injectMGson(instance, mGsonProvider.get());
    return instance;
  }

  public static LanravoReactBridge_Factory create(
      Provider<Application> mApplicationProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider,
      Provider<LanravoReactBridge.PackageLoader> mPackageLoaderProvider,
      Provider<Gson> mGsonProvider) {
    return new LanravoReactBridge_Factory(mApplicationProvider, mControlCenterProvider, mActivityProvider, mDefaultPreferencesProvider, mLanravoPreferencesProvider, mUserPreferencesProvider, mPackageLoaderProvider, mGsonProvider);
  }

  /**
   * No-argument constructor; the result has all eight fields unset.
   */
  public static LanravoReactBridge newInstance() {
    return new LanravoReactBridge();
  }
}

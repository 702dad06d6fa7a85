/*
 * Writes the eight injectable fields of a LanravoReactBridge, either all at once through
 * injectMembers or one at a time through the static setters, which LanravoReactBridge_Factory
 * calls right after creating a bridge. Unlike the OTA and loader injectors, most setters here take
 * the bridge by its own type, so a wrong target is caught at compile time. Only the package loader
 * argument is taken as Object and cast. Every call overwrites its field, with no null checks.
 */
package com.lanravo.react;

import android.app.Activity;
import android.app.Application;

import com.google.gson.Gson;
import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

/**
 * Fills the injectable fields of an already constructed LanravoReactBridge, in the same order the
 * factory uses.
 */
public final class LanravoReactBridge_MembersInjector implements MembersInjector<LanravoReactBridge> {
  private final Provider<Application> mApplicationProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<Activity> mActivityProvider;

  private final Provider<PreferencesManager.DefaultManager> mDefaultPreferencesProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesProvider;

  private final Provider<LanravoReactBridge.PackageLoader> mPackageLoaderProvider;

  private final Provider<Gson> mGsonProvider;

  public LanravoReactBridge_MembersInjector(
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
  public void injectMembers(LanravoReactBridge instance) {
    // Each line calls get() on its provider at injection time, so a provider that throws stops
    // injection and leaves the later fields unset.
    injectMApplication(instance, mApplicationProvider.get());
    injectMControlCenter(instance, mControlCenterProvider.get());
    // The only field stored as a provider; its setter carries the Current qualifier, which marks
    // which Activity binding feeds it.
    injectMActivity(instance, mActivityProvider);
    injectMDefaultPreferences(instance, mDefaultPreferencesProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMUserPreferences(instance, mUserPreferencesProvider.get());
    injectMPackageLoader(instance, mPackageLoaderProvider.get());
    injectMGson(instance, mGsonProvider.get());
  }

  public static MembersInjector<LanravoReactBridge> create(
      Provider<Application> mApplicationProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<Activity> mActivityProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider,
      Provider<LanravoReactBridge.PackageLoader> mPackageLoaderProvider,
      Provider<Gson> mGsonProvider) {
    // Each call builds a new injector that holds providers, not values, so nothing is resolved
    // until injectMembers runs.
    return new LanravoReactBridge_MembersInjector(mApplicationProvider, mControlCenterProvider, mActivityProvider, mDefaultPreferencesProvider, mLanravoPreferencesProvider, mUserPreferencesProvider, mPackageLoaderProvider, mGsonProvider);
  }

  /**
   * Static setters write straight into the bridge's fields, so those fields must be visible from
   * this package; no setter checks for null.
   */
  public static void injectMApplication(LanravoReactBridge instance, Application mApplication) {
    instance.mApplication = mApplication;
  }

  public static void injectMControlCenter(
      LanravoReactBridge instance, LanravoControlCenter mControlCenter) {
    instance.mControlCenter = mControlCenter;
  }

  @Named("Current")
  public static void injectMActivity(
      LanravoReactBridge instance, Provider<Activity> mActivity) {
    instance.mActivity = mActivity;
  }

  public static void injectMDefaultPreferences(
      LanravoReactBridge instance, PreferencesManager.DefaultManager mDefaultPreferences) {
    instance.mDefaultPreferences = mDefaultPreferences;
  }

  public static void injectMLanravoPreferences(
      LanravoReactBridge instance, PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMUserPreferences(
      LanravoReactBridge instance, PreferencesManager.UserManager mUserPreferences) {
    instance.mUserPreferences = mUserPreferences;
  }

  /**
   * Takes Object and casts to PackageLoader, so a value of any other type throws
   * ClassCastException here instead of failing to compile; the factory passes the result of its
   * PackageLoader provider.
   */
  public static void injectMPackageLoader(
      LanravoReactBridge instance, Object mPackageLoader) {
    instance.mPackageLoader = (LanravoReactBridge.PackageLoader) mPackageLoader;
  }

  /**
   * Last in the injection order, so when filled through injectMembers or the factory, a bridge
   * whose Gson is set has every earlier field set too.
   */
  public static void injectMGson(LanravoReactBridge instance, Gson mGson) {
    instance.mGson = mGson;
  }
}

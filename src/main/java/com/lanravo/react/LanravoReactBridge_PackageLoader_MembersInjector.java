/*
 * Fills the three injectable fields of an existing LanravoReactBridge.PackageLoader, either by
 * injectMembers with the held providers or by the static setters that the factory calls one by
 * one. Context and preferences are read from their providers at injection time, while the Activity
 * provider is stored as it is.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

public final class LanravoReactBridge_PackageLoader_MembersInjector implements MembersInjector<LanravoReactBridge.PackageLoader> {
  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<Activity> mActivityProvider;

  public LanravoReactBridge_PackageLoader_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<Activity> mActivityProvider) {
    this.mContextProvider = mContextProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mActivityProvider = mActivityProvider;
  }

  @Override
  public void injectMembers(LanravoReactBridge.PackageLoader instance) {
    // A second injectMembers call pulls fresh values and replaces the earlier ones.
    injectMContext(instance, mContextProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMActivity(instance, mActivityProvider);
  }

  public static MembersInjector<LanravoReactBridge.PackageLoader> create(
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<Activity> mActivityProvider) {
    return new LanravoReactBridge_PackageLoader_MembersInjector(mContextProvider, mLanravoPreferencesProvider, mActivityProvider);
  }

  /**
   * Each static setter takes Object and casts to PackageLoader, so any other argument throws
   * ClassCastException; the value is stored without a null check.
   */
  public static void injectMContext(Object instance, Context mContext) {
    ((LanravoReactBridge.PackageLoader) instance).mContext = mContext;
  }

  public static void injectMLanravoPreferences(
      Object instance, PreferencesManager.LanravoManager mLanravoPreferences) {
    ((LanravoReactBridge.PackageLoader) instance).mLanravoPreferences = mLanravoPreferences;
  }

  /**
   * Current qualifies the Activity binding that must feed this provider.
   */
  @Named("Current")
  public static void injectMActivity(
      Object instance, Provider<Activity> mActivity) {
    ((LanravoReactBridge.PackageLoader) instance).mActivity = mActivity;
  }
}

/*
 * Creates a LanravoReactBridge.PackageLoader with its no-argument constructor, then fills its
 * Context, Lanravo preferences and Activity provider through the static setters of
 * LanravoReactBridge_PackageLoader_MembersInjector.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanravoReactBridge_PackageLoader_Factory implements Factory<LanravoReactBridge.PackageLoader> {
  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<Activity> mActivityProvider;

  public LanravoReactBridge_PackageLoader_Factory(
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<Activity> mActivityProvider) {
    this.mContextProvider = mContextProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mActivityProvider = mActivityProvider;
  }

  @Override
  public LanravoReactBridge.PackageLoader get() {
    // The loader exists with all three fields unset until the next lines run, so its constructor
    // cannot use them.
    LanravoReactBridge.PackageLoader instance = newInstance();
    LanravoReactBridge_PackageLoader_MembersInjector.injectMContext(instance, mContextProvider.get());
    LanravoReactBridge_PackageLoader_MembersInjector.injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    // Set last and left as a provider, so building a loader never reads an Activity; the Activity
    // is fetched later through it.
    LanravoReactBridge_PackageLoader_MembersInjector.injectMActivity(instance, mActivityProvider);
    return instance;
  }

  public static LanravoReactBridge_PackageLoader_Factory create(
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<Activity> mActivityProvider) {
    // Each call yields a new factory over the same providers.
    return new LanravoReactBridge_PackageLoader_Factory(mContextProvider, mLanravoPreferencesProvider, mActivityProvider);
  }

  public static LanravoReactBridge.PackageLoader newInstance() {
    return new LanravoReactBridge.PackageLoader();
  }
}

/*
 * Builds a LanravoOTAPackage in two steps: the constructor receives the preferences, then the
 * static setters of LanravoOTAPackage_MembersInjector fill the remaining four fields, so those
 * fields are still unset while the constructor runs. Each get() asks every provider again. The
 * Activity provider is handed over as a provider rather than unwrapped, so the package can look up
 * the Activity later.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.tracking.CognitoTrackManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds LanravoOTAPackage by passing the preferences to its constructor, then setting the other
 * four dependencies as fields.
 */
public final class LanravoOTAPackage_Factory implements Factory<LanravoOTAPackage> {
  private final Provider<PreferencesManager.LanravoManager> prefsProvider;

  private final Provider<Activity> mActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  private final Provider<CognitoTrackManager> mCognitoTrackManagerProvider;

  public LanravoOTAPackage_Factory(
      Provider<PreferencesManager.LanravoManager> prefsProvider,
      Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider) {
    this.prefsProvider = prefsProvider;
    this.mActivityProvider = mActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
    this.mCognitoTrackManagerProvider = mCognitoTrackManagerProvider;
  }

  @Override
  public LanravoOTAPackage get() {
    // Preferences go first because the constructor is the only place they are set; no injector
    // call below touches them.
    LanravoOTAPackage instance = newInstance(prefsProvider.get());
    // Not .get(): the provider itself is stored, so no Activity is read here and the package can
    // read the current one later.
    LanravoOTAPackage_MembersInjector.injectMActivity(instance, mActivityProvider);
    LanravoOTAPackage_MembersInjector.injectMContext(instance, mContextProvider.get());
    LanravoOTAPackage_MembersInjector.injectMAssetManager(instance, mAssetManagerProvider.get());
    LanravoOTAPackage_MembersInjector.injectMCognitoTrackManager(instance, mCognitoTrackManagerProvider.get());
    return instance;
  }

  public static LanravoOTAPackage_Factory create(
      Provider<PreferencesManager.LanravoManager> prefsProvider,
      Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider) {
    return new LanravoOTAPackage_Factory(prefsProvider, mActivityProvider, mContextProvider, mAssetManagerProvider, mCognitoTrackManagerProvider);
  }

  /**
   * Runs only the constructor, so a package made here has none of the four field dependencies
   * until an injector sets them.
   */
  public static LanravoOTAPackage newInstance(PreferencesManager.LanravoManager prefs) {
    return new LanravoOTAPackage(prefs);
  }
}

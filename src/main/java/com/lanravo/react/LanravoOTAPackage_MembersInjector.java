/*
 * Sets the Activity provider, Context, asset manager and tracking manager on a LanravoOTAPackage
 * that already exists. It does this either through injectMembers, using the providers held here,
 * or through the static setters, which the factory calls directly. Each injectMembers call pulls
 * fresh values from the three unwrapped providers and overwrites the fields, so injecting twice
 * leaves only the second set.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.tracking.CognitoTrackManager;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

/**
 * Sets the four field dependencies of an existing LanravoOTAPackage; the preferences arrive through
 * the constructor and are not touched here.
 */
public final class LanravoOTAPackage_MembersInjector implements MembersInjector<LanravoOTAPackage> {
  private final Provider<Activity> mActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<LanravoAssetManager> mAssetManagerProvider;

  private final Provider<CognitoTrackManager> mCognitoTrackManagerProvider;

  public LanravoOTAPackage_MembersInjector(
      Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider) {
    this.mActivityProvider = mActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
    this.mCognitoTrackManagerProvider = mCognitoTrackManagerProvider;
  }

  @Override
  public void injectMembers(LanravoOTAPackage instance) {
    // Passes the provider itself, unlike the three lines below, so the Activity is resolved only
    // when the package asks for it.
    injectMActivity(instance, mActivityProvider);
    injectMContext(instance, mContextProvider.get());
    injectMAssetManager(instance, mAssetManagerProvider.get());
    injectMCognitoTrackManager(instance, mCognitoTrackManagerProvider.get());
  }

  public static MembersInjector<LanravoOTAPackage> create(
      Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<LanravoAssetManager> mAssetManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider) {
    return new LanravoOTAPackage_MembersInjector(mActivityProvider, mContextProvider, mAssetManagerProvider, mCognitoTrackManagerProvider);
  }

  /**
   * Takes Object and casts, so anything other than a LanravoOTAPackage throws ClassCastException.
   * "Current" tags which Activity binding is expected.
   */
  @Named("Current")
  public static void injectMActivity(
      Object instance, Provider<Activity> mActivity) {
    ((LanravoOTAPackage) instance).mActivity = mActivity;
  }

  /**
   * Stores the Context as given, with no check, so a null from the provider becomes a null field.
   */
  public static void injectMContext(Object instance, Context mContext) {
    ((LanravoOTAPackage) instance).mContext = mContext;
  }

  public static void injectMAssetManager(
      Object instance, LanravoAssetManager mAssetManager) {
    ((LanravoOTAPackage) instance).mAssetManager = mAssetManager;
  }

  /**
   * Static, so the factory can reuse it without building an injector; the value is assigned
   * directly with no null check.
   */
  public static void injectMCognitoTrackManager(
      Object instance, CognitoTrackManager mCognitoTrackManager) {
    ((LanravoOTAPackage) instance).mCognitoTrackManager = mCognitoTrackManager;
  }
}

/*
 * Builds DeepLinkUtil objects by calling the no-argument constructor and then filling fields
 * through DeepLinkUtil_MembersInjector from four providers held since construction. Each get()
 * call returns a new, separately injected instance, and create is a static shortcut to the
 * constructor.
 */
package com.lanravo.util.deeplink;

import android.content.Context;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeepLinkUtil_Factory implements Factory<DeepLinkUtil> {
  private final Provider<HomeActivity> mHomeActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesProvider;

  public DeepLinkUtil_Factory(
      Provider<HomeActivity> mHomeActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider) {
    this.mHomeActivityProvider = mHomeActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mUserPreferencesProvider = mUserPreferencesProvider;
  }

  @Override
  public DeepLinkUtil get() {
    DeepLinkUtil instance = newInstance();
    // Unlike the other three, the home activity is passed as its Provider rather than as a
    // resolved value, so no HomeActivity is obtained here.
    DeepLinkUtil_MembersInjector.injectMHomeActivity(instance, mHomeActivityProvider);
    // The other dependencies are resolved through their providers on every get() call, so the
    // scoping of those providers decides whether instances are shared.
    DeepLinkUtil_MembersInjector.injectMContext(instance, mContextProvider.get());
    DeepLinkUtil_MembersInjector.injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    DeepLinkUtil_MembersInjector.injectMUserPreferences(instance, mUserPreferencesProvider.get());
    return instance;
  }

  public static DeepLinkUtil_Factory create(
      Provider<HomeActivity> mHomeActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesProvider) {
    return new DeepLinkUtil_Factory(mHomeActivityProvider, mContextProvider, mLanravoPreferencesProvider, mUserPreferencesProvider);
  }

  public static DeepLinkUtil newInstance() {
    return new DeepLinkUtil();
  }
}

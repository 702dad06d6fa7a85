/*
 * Fills the injected fields of an existing PermissionUtils for Dagger. injectMembers resolves the
 * context and the two preference-manager providers at the moment it is called and assigns the
 * results. The activity provider is stored without being resolved, matching the provider-typed
 * field. The static inject methods are also reused by PermissionUtils_Factory, so both routes set
 * the fields the same way.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

public final class PermissionUtils_MembersInjector implements MembersInjector<PermissionUtils> {
  private final Provider<Activity> mActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public PermissionUtils_MembersInjector(Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mActivityProvider = mActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mPreferencesManagerProvider = mPreferencesManagerProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  /**
   * Wraps the four providers so a caller can inject an instance it did not construct.
   */
  public static MembersInjector<PermissionUtils> create(
      Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new PermissionUtils_MembersInjector(mActivityProvider, mContextProvider, mPreferencesManagerProvider, mLanravoPreferencesProvider);
  }

  @Override
  public void injectMembers(PermissionUtils instance) {
    // Each call resolves the non-activity providers again, so values depend on how those providers
    // are scoped.
    injectMActivity(instance, mActivityProvider);
    injectMContext(instance, mContextProvider.get());
    injectMPreferencesManager(instance, mPreferencesManagerProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  @Named("Current")
  public static void injectMActivity(PermissionUtils instance,
      Provider<Activity> mActivity) {
    instance.mActivity = mActivity;
  }

  public static void injectMContext(PermissionUtils instance, Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMPreferencesManager(PermissionUtils instance,
      PreferencesManager.LanravoManager mPreferencesManager) {
    instance.mPreferencesManager = mPreferencesManager;
  }

  public static void injectMLanravoPreferences(PermissionUtils instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }
}

/*
 * Builds PermissionUtils for Dagger. get() creates the object with its no-argument constructor and
 * then sets each injected field through the static helpers in PermissionUtils_MembersInjector. The
 * activity provider is handed over as a provider, while the context and both preference managers
 * are resolved once for each get() call.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PermissionUtils_Factory implements Factory<PermissionUtils> {
  private final Provider<Activity> mActivityProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public PermissionUtils_Factory(Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mActivityProvider = mActivityProvider;
    this.mContextProvider = mContextProvider;
    this.mPreferencesManagerProvider = mPreferencesManagerProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  @Override
  public PermissionUtils get() {
    PermissionUtils instance = newInstance();
    // The provider itself is stored, so the instance fetches the activity lazily each time it
    // needs one.
    PermissionUtils_MembersInjector.injectMActivity(instance, mActivityProvider);
    PermissionUtils_MembersInjector.injectMContext(instance, mContextProvider.get());
    PermissionUtils_MembersInjector.injectMPreferencesManager(instance, mPreferencesManagerProvider.get());
    PermissionUtils_MembersInjector.injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    return instance;
  }

  public static PermissionUtils_Factory create(Provider<Activity> mActivityProvider,
      Provider<Context> mContextProvider,
      Provider<PreferencesManager.LanravoManager> mPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new PermissionUtils_Factory(mActivityProvider, mContextProvider, mPreferencesManagerProvider, mLanravoPreferencesProvider);
  }

  /**
   * Only constructs the object; its fields stay unset until the members injector fills them.
   */
  public static PermissionUtils newInstance() {
    return new PermissionUtils();
  }
}

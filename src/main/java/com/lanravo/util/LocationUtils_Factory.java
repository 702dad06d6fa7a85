/*
 * Builds a LocationUtils for Dagger from providers of a Context, the Lanravo preferences manager
 * and PermissionUtils. The Context and preferences go through the constructor. PermissionUtils is
 * set as a field afterwards, so it is missing while the constructor runs.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationUtils_Factory implements Factory<LocationUtils> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager.LanravoManager> prefsProvider;

  private final Provider<PermissionUtils> mPermissionsProvider;

  public LocationUtils_Factory(Provider<Context> contextProvider,
      Provider<PreferencesManager.LanravoManager> prefsProvider, Provider<PermissionUtils> mPermissionsProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.mPermissionsProvider = mPermissionsProvider;
  }

  @Override
  public LocationUtils get() {
    // Every get call asks all three providers again and constructs a new LocationUtils. Any
    // single-instance sharing has to come from the providers passed in, not from this factory.
    LocationUtils instance = newInstance(contextProvider.get(), prefsProvider.get());
    LocationUtils_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    return instance;
  }

  public static LocationUtils_Factory create(Provider<Context> contextProvider,
      Provider<PreferencesManager.LanravoManager> prefsProvider, Provider<PermissionUtils> mPermissionsProvider) {
    return new LocationUtils_Factory(contextProvider, prefsProvider, mPermissionsProvider);
  }

  public static LocationUtils newInstance(Context context, PreferencesManager.LanravoManager prefs) {
    return new LocationUtils(context, prefs);
  }
}

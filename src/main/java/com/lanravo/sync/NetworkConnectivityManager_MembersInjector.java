/*
 * Sets the ConnectivityManager and PreferencesManager.LanravoManager fields of
 * NetworkConnectivityManager. create and the constructor only keep the two providers, and no value
 * is fetched until injectMembers runs. It then takes one value from each provider and writes it
 * through the matching static setter.
 */
package com.lanravo.sync;

import android.net.ConnectivityManager;

import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NetworkConnectivityManager_MembersInjector implements MembersInjector<NetworkConnectivityManager> {
  private final Provider<ConnectivityManager> mConnectivityManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public NetworkConnectivityManager_MembersInjector(
      Provider<ConnectivityManager> mConnectivityManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mConnectivityManagerProvider = mConnectivityManagerProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  public static MembersInjector<NetworkConnectivityManager> create(
      Provider<ConnectivityManager> mConnectivityManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new NetworkConnectivityManager_MembersInjector(
        mConnectivityManagerProvider, mLanravoPreferencesProvider);
  }

  @Override
  public void injectMembers(NetworkConnectivityManager instance) {
    // The connectivity manager is assigned before the preferences manager, and the instance is
    // complete only after both calls have returned.
    injectMConnectivityManager(instance, mConnectivityManagerProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  public static void injectMConnectivityManager(NetworkConnectivityManager instance,
      ConnectivityManager mConnectivityManager) {
    instance.mConnectivityManager = mConnectivityManager;
  }

  public static void injectMLanravoPreferences(NetworkConnectivityManager instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    // Writes the package-private field directly, in the same way as the connectivity setter above.
    instance.mLanravoPreferences = mLanravoPreferences;
  }
}

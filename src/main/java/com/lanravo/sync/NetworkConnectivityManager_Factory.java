/*
 * Dagger factory that builds NetworkConnectivityManager: get() calls the no-argument constructor,
 * then injects the connectivity manager and the preferences manager into its fields, pulling a
 * fresh value from each provider on every call.
 */
package com.lanravo.sync;

import android.net.ConnectivityManager;

import com.lanravo.storage.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkConnectivityManager_Factory implements Factory<NetworkConnectivityManager> {
  private final Provider<ConnectivityManager> mConnectivityManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public NetworkConnectivityManager_Factory(
      Provider<ConnectivityManager> mConnectivityManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mConnectivityManagerProvider = mConnectivityManagerProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  @Override
  public NetworkConnectivityManager get() {
    // newInstance leaves both injected fields null, so the member injection below must run before
    // the instance is used.
    NetworkConnectivityManager instance = newInstance();
    NetworkConnectivityManager_MembersInjector.injectMConnectivityManager(
        instance, mConnectivityManagerProvider.get());
    NetworkConnectivityManager_MembersInjector.injectMLanravoPreferences(
        instance, mLanravoPreferencesProvider.get());
    return instance;
  }

  /**
   * Static wiring entry point; it only stores the providers, and nothing is built until get() is
   * called.
   */
  public static NetworkConnectivityManager_Factory create(
      Provider<ConnectivityManager> mConnectivityManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new NetworkConnectivityManager_Factory(
        mConnectivityManagerProvider, mLanravoPreferencesProvider);
  }

  public static NetworkConnectivityManager newInstance() {
    return new NetworkConnectivityManager();
  }
}

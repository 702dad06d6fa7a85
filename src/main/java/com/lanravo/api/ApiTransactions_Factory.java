/*
 * Dagger factory that builds ApiTransactions with its no-argument constructor and then fills four
 * fields declared on ApiCommon through ApiCommon's members injector. create() wraps the four
 * providers, and get() produces a fully injected instance on each call.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.LanravoActionManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiTransactions_Factory implements Factory<ApiTransactions> {
  /**
   * Providers are held instead of values, so each dependency is looked up only when get() runs,
   * not when the factory is built.
   */
  private final Provider<Context> mContextProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<LanravoActionManager> mActionManagerProvider;

  public ApiTransactions_Factory(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider) {
    this.mContextProvider = mContextProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mActionManagerProvider = mActionManagerProvider;
  }

  @Override
  public ApiTransactions get() {
    // Construction must come first because the injector methods write into an existing object;
    // each provider is asked once per call, so whether a dependency is shared between instances
    // depends on that provider's own scoping.
    ApiTransactions instance = newInstance();
    ApiCommon_MembersInjector.injectMContext(instance, mContextProvider.get());
    ApiCommon_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    ApiCommon_MembersInjector.injectMLocationUtils(instance, mLocationUtilsProvider.get());
    ApiCommon_MembersInjector.injectMActionManager(instance, mActionManagerProvider.get());
    return instance;
  }

  public static ApiTransactions_Factory create(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider) {
    return new ApiTransactions_Factory(mContextProvider,
        mDeviceUtilsProvider,
        mLocationUtilsProvider,
        mActionManagerProvider);
  }

  /**
   * Returns an object whose injected fields are still unset; only get() populates them.
   */
  public static ApiTransactions newInstance() {
    return new ApiTransactions();
  }
}

/*
 * Fills the @Inject fields of an ApiClientImpl from five providers held since construction. Each
 * call to injectMembers asks every provider for one value and writes it into the instance. The
 * four fields declared on ApiCommon go through ApiCommon_MembersInjector's static setters, and
 * only mApiTransactions is set here.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.LanravoActionManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the members ApiClientImpl inherits from ApiCommon first, then its own mApiTransactions.
 */
public final class ApiClientImpl_MembersInjector implements MembersInjector<ApiClientImpl> {
  private final Provider<Context> mContextProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<LanravoActionManager> mActionManagerProvider;

  private final Provider<ApiTransactions> mApiTransactionsProvider;

  /**
   * Only stores the providers; no value is fetched until injectMembers runs.
   */
  public ApiClientImpl_MembersInjector(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider,
      Provider<ApiTransactions> mApiTransactionsProvider) {
    this.mContextProvider = mContextProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mActionManagerProvider = mActionManagerProvider;
    this.mApiTransactionsProvider = mApiTransactionsProvider;
  }

  public static MembersInjector<ApiClientImpl> create(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider,
      Provider<ApiTransactions> mApiTransactionsProvider) {
    return new ApiClientImpl_MembersInjector(mContextProvider, mDeviceUtilsProvider, mLocationUtilsProvider, mActionManagerProvider, mApiTransactionsProvider);
  }

  @Override
  public void injectMembers(ApiClientImpl instance) {
    // get() is called again on every injection, so whether two clients share a DeviceUtils or a
    // Context depends on how each provider is scoped.
    ApiCommon_MembersInjector.injectMContext(instance, mContextProvider.get());
    ApiCommon_MembersInjector.injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    ApiCommon_MembersInjector.injectMLocationUtils(instance, mLocationUtilsProvider.get());
    ApiCommon_MembersInjector.injectMActionManager(instance, mActionManagerProvider.get());
    // ApiClientImpl.init() calls mApiTransactions.refreshServerUrl() first thing, so init must run
    // only after this line has set the field.
    injectMApiTransactions(instance, mApiTransactionsProvider.get());
  }

  /**
   * Writes the field directly, which needs this class in the same package as ApiClientImpl; a null
   * value is stored as it is, unchecked.
   */
  public static void injectMApiTransactions(ApiClientImpl instance,
      ApiTransactions mApiTransactions) {
    instance.mApiTransactions = mApiTransactions;
  }
}

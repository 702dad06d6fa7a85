/*
 * Writes the four @Inject fields of ApiCommon: context, device utils, location utils and action
 * manager. injectMembers takes one value from each provider per call and passes it to the matching
 * static setter. The setters are public and static, so an injector for a subclass can fill the
 * inherited fields without its own copy of this code.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.LanravoActionManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApiCommon_MembersInjector implements MembersInjector<ApiCommon> {
  private final Provider<Context> mContextProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<LanravoActionManager> mActionManagerProvider;

  /**
   * The providers are only kept here; nothing is resolved until injectMembers.
   */
  public ApiCommon_MembersInjector(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider) {
    this.mContextProvider = mContextProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mActionManagerProvider = mActionManagerProvider;
  }

  public static MembersInjector<ApiCommon> create(Provider<Context> mContextProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<LocationUtils> mLocationUtilsProvider,
      Provider<LanravoActionManager> mActionManagerProvider) {
    return new ApiCommon_MembersInjector(mContextProvider, mDeviceUtilsProvider, mLocationUtilsProvider, mActionManagerProvider);
  }

  /**
   * The four fields are set in this fixed order, each from a fresh provider.get() call.
   */
  @Override
  public void injectMembers(ApiCommon instance) {
    injectMContext(instance, mContextProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMActionManager(instance, mActionManagerProvider.get());
  }

  /**
   * Assigns the field directly, so it only works for code in the same package as ApiCommon;
   * nothing rejects a null Context.
   */
  public static void injectMContext(ApiCommon instance, Context mContext) {
    instance.mContext = mContext;
  }

  public static void injectMDeviceUtils(ApiCommon instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMLocationUtils(ApiCommon instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }

  public static void injectMActionManager(ApiCommon instance,
      LanravoActionManager mActionManager) {
    instance.mActionManager = mActionManager;
  }
}

/*
 * Sets LanravoModule's dependency fields one by one for Dagger. The constructor and create() only
 * store the providers; nothing is fetched until injectMembers runs. injectMembers then pulls one
 * object from each provider and passes it to the matching static injectM setter. Each static
 * setter writes a single field and can be called on its own, without a MembersInjector instance.
 */
package com.lanravo.react.modules;

import com.lanravo.LanravoActionManager;
import com.lanravo.api.UserApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.util.ConcurrencyUtil;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills LanravoModule's fields from eleven providers. The fields are assigned directly, so they
 * must stay visible to this class in the same package.
 */
public final class LanravoModule_MembersInjector implements MembersInjector<LanravoModule> {
  /**
   * Providers are held rather than values, so each injectMembers call asks them afresh.
   */
  private final Provider<UserApi> mUserApiProvider;

  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  private final Provider<NetworkConnectivityManager> mNetworkConnectivityManagerProvider;

  private final Provider<ConcurrencyUtil> mConcurrencyUtilProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  /**
   * The nested PreferencesManager.LanravoManager type is stored into the LanravoModule field named
   * mLanravoPreferences, whose name differs from the type.
   */
  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<LanravoActionManager> mLanravoActionManagerProvider;

  /**
   * All eleven provider types differ, so passing two in swapped positions fails to compile; the
   * order must match create() and the fields.
   */
  public LanravoModule_MembersInjector(
      Provider<UserApi> mUserApiProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<NetworkConnectivityManager> mNetworkConnectivityManagerProvider,
      Provider<ConcurrencyUtil> mConcurrencyUtilProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider) {
    this.mUserApiProvider = mUserApiProvider;
    this.mReactControllerProvider = mReactControllerProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
    this.mNetworkConnectivityManagerProvider = mNetworkConnectivityManagerProvider;
    this.mConcurrencyUtilProvider = mConcurrencyUtilProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mLanravoActionManagerProvider = mLanravoActionManagerProvider;
  }

  /**
   * Same as calling the constructor, but returned as the MembersInjector interface. Providers are
   * not checked for null here, so a null one fails only when injectMembers calls get() on it.
   */
  public static MembersInjector<LanravoModule> create(
      Provider<UserApi> mUserApiProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<NetworkConnectivityManager> mNetworkConnectivityManagerProvider,
      Provider<ConcurrencyUtil> mConcurrencyUtilProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider) {
    return new LanravoModule_MembersInjector(mUserApiProvider, mReactControllerProvider, mCrashlyticsUtilsProvider,
        mLocationUtilsProvider, mDeviceUtilsProvider, mReportScoreManagerProvider,
        mNetworkConnectivityManagerProvider, mConcurrencyUtilProvider, mDeepLinkUtilProvider,
        mLanravoPreferencesProvider, mLanravoActionManagerProvider);
  }

  /**
   * Writes exactly one field and reads nothing else; a null argument is stored as null.
   */
  public static void injectMConcurrencyUtil(LanravoModule instance,
      ConcurrencyUtil mConcurrencyUtil) {
    instance.mConcurrencyUtil = mConcurrencyUtil;
  }

  public static void injectMCrashlyticsUtils(LanravoModule instance,
      CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  public static void injectMDeepLinkUtil(LanravoModule instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  public static void injectMDeviceUtils(LanravoModule instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMLocationUtils(LanravoModule instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }

  public static void injectMNetworkConnectivityManager(LanravoModule instance,
      NetworkConnectivityManager mNetworkConnectivityManager) {
    instance.mNetworkConnectivityManager = mNetworkConnectivityManager;
  }

  public static void injectMReactController(LanravoModule instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }

  public static void injectMReportScoreManager(LanravoModule instance,
      ReportScoreManager mReportScoreManager) {
    instance.mReportScoreManager = mReportScoreManager;
  }

  public static void injectMLanravoActionManager(LanravoModule instance,
      LanravoActionManager mLanravoActionManager) {
    instance.mLanravoActionManager = mLanravoActionManager;
  }

  public static void injectMLanravoPreferences(LanravoModule instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMUserApi(LanravoModule instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  /**
   * Calls every provider's get() once per call, in the listed order. Whether two LanravoModule
   * instances share an object depends on how that provider is bound. A provider that throws leaves
   * the later fields unset.
   */
  @Override
  public void injectMembers(LanravoModule instance) {
    // This order fixes which provider runs first. For example, if mReactControllerProvider.get()
    // throws, mUserApi is already set while the other nine fields keep their previous values.
    injectMUserApi(instance, mUserApiProvider.get());
    injectMReactController(instance, mReactControllerProvider.get());
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMReportScoreManager(instance, mReportScoreManagerProvider.get());
    injectMNetworkConnectivityManager(instance, mNetworkConnectivityManagerProvider.get());
    injectMConcurrencyUtil(instance, mConcurrencyUtilProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMLanravoActionManager(instance, mLanravoActionManagerProvider.get());
  }
}

/*
 * Fills the seventeen injectable fields of a LanravoApplicationDelegate. The constructor and
 * create only store one Provider per field. Nothing is resolved until injectMembers runs: it calls
 * each provider once and passes the result to a static setter, in a fixed order from the React
 * Native controller through to the pre-launch manager. The setters are public and static, so a
 * single field can be set without building the whole injector.
 */
package com.lanravo;

import com.lanravo.api.ApiClient;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.EventIngestionService;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.ImageUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Sets each injected field of LanravoApplicationDelegate from its own Provider. The fields are
 * assigned directly, so they must stay non-private and in this package.
 */
public final class LanravoApplicationDelegate_MembersInjector implements MembersInjector<LanravoApplicationDelegate> {
  /**
   * Each Provider field pairs with the delegate field of the same name minus the Provider suffix;
   * its get() is called once per injectMembers call.
   */
  private final Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider;

  private final Provider<LanravoAssetManager> mLanravoAssetManagerProvider;

  private final Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  private final Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider;

  private final Provider<PermissionUtils> mPermissionUtilsProvider;

  private final Provider<ImageUtils> mImageUtilsProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  private final Provider<CognitoTrackManager> mCognitoTrackManagerProvider;

  private final Provider<EventIngestionService> mEventIngestionServiceProvider;

  private final Provider<ApiClient> mApiClientProvider;

  /**
   * OkHttp's client type is supplied through the graph like the app's own classes rather than
   * built here.
   */
  private final Provider<OkHttpClient> mOkHttpClientProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<PreLaunchManager> mPreLaunchManagerProvider;

  /**
   * Parameters follow the field order, and create passes them in that same order. All seventeen
   * provider types differ, so swapping two arguments fails to compile instead of wiring the wrong
   * dependency.
   */
  public LanravoApplicationDelegate_MembersInjector(
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<LanravoAssetManager> mLanravoAssetManagerProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider, Provider<ImageUtils> mImageUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider,
      Provider<EventIngestionService> mEventIngestionServiceProvider,
      Provider<ApiClient> mApiClientProvider, Provider<OkHttpClient> mOkHttpClientProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<PreLaunchManager> mPreLaunchManagerProvider) {
    this.mLanravoReactNativeControllerProvider = mLanravoReactNativeControllerProvider;
    this.mLanravoAssetManagerProvider = mLanravoAssetManagerProvider;
    this.mDefaultPreferencesManagerProvider = mDefaultPreferencesManagerProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mUserPreferencesManagerProvider = mUserPreferencesManagerProvider;
    this.mPermissionUtilsProvider = mPermissionUtilsProvider;
    this.mImageUtilsProvider = mImageUtilsProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
    this.mCognitoTrackManagerProvider = mCognitoTrackManagerProvider;
    this.mEventIngestionServiceProvider = mEventIngestionServiceProvider;
    this.mApiClientProvider = mApiClientProvider;
    this.mOkHttpClientProvider = mOkHttpClientProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mPreLaunchManagerProvider = mPreLaunchManagerProvider;
  }

  /**
   * Returned as the MembersInjector interface, so callers do not depend on this concrete class.
   */
  public static MembersInjector<LanravoApplicationDelegate> create(
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<LanravoAssetManager> mLanravoAssetManagerProvider,
      Provider<PreferencesManager.DefaultManager> mDefaultPreferencesManagerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> mUserPreferencesManagerProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider, Provider<ImageUtils> mImageUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<CognitoTrackManager> mCognitoTrackManagerProvider,
      Provider<EventIngestionService> mEventIngestionServiceProvider,
      Provider<ApiClient> mApiClientProvider, Provider<OkHttpClient> mOkHttpClientProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider, Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<PreLaunchManager> mPreLaunchManagerProvider) {
    return new LanravoApplicationDelegate_MembersInjector(mLanravoReactNativeControllerProvider, mLanravoAssetManagerProvider, mDefaultPreferencesManagerProvider, mLanravoPreferencesManagerProvider, mUserPreferencesManagerProvider, mPermissionUtilsProvider, mImageUtilsProvider, mReportScoreManagerProvider, mCognitoTrackManagerProvider, mEventIngestionServiceProvider, mApiClientProvider, mOkHttpClientProvider, mCrashlyticsUtilsProvider, mDeviceUtilsProvider, mDeepLinkUtilProvider, mLocationUtilsProvider, mPreLaunchManagerProvider);
  }

  /**
   * Every call resolves all providers again. If a provider returns a new object each time,
   * injecting the same delegate twice replaces each of its fields with new objects.
   */
  @Override
  public void injectMembers(LanravoApplicationDelegate instance) {
    // Fields are set in this order. If a provider throws partway through, the earlier fields are
    // already assigned and the later ones keep their previous values.
    injectMLanravoReactNativeController(instance, mLanravoReactNativeControllerProvider.get());
    injectMLanravoAssetManager(instance, mLanravoAssetManagerProvider.get());
    injectMDefaultPreferencesManager(instance, mDefaultPreferencesManagerProvider.get());
    injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    injectMUserPreferencesManager(instance, mUserPreferencesManagerProvider.get());
    injectMPermissionUtils(instance, mPermissionUtilsProvider.get());
    injectMImageUtils(instance, mImageUtilsProvider.get());
    injectMReportScoreManager(instance, mReportScoreManagerProvider.get());
    injectMCognitoTrackManager(instance, mCognitoTrackManagerProvider.get());
    injectMEventIngestionService(instance, mEventIngestionServiceProvider.get());
    // ApiClient and OkHttpClient are resolved independently; nothing in this class ties the
    // injected ApiClient to the injected OkHttpClient.
    injectMApiClient(instance, mApiClientProvider.get());
    injectMOkHttpClient(instance, mOkHttpClientProvider.get());
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMPreLaunchManager(instance, mPreLaunchManagerProvider.get());
  }

  /**
   * Each setter assigns one field directly, with no null check, so a null from a provider is
   * stored as null.
   */
  public static void injectMLanravoReactNativeController(LanravoApplicationDelegate instance,
      LanravoReactNativeController mLanravoReactNativeController) {
    instance.mLanravoReactNativeController = mLanravoReactNativeController;
  }

  public static void injectMLanravoAssetManager(LanravoApplicationDelegate instance,
      LanravoAssetManager mLanravoAssetManager) {
    instance.mLanravoAssetManager = mLanravoAssetManager;
  }

  /**
   * Three distinct PreferencesManager subtypes (DefaultManager, LanravoManager, UserManager) are
   * injected into separate fields. Swapping their providers would not compile, because the types
   * differ.
   */
  public static void injectMDefaultPreferencesManager(LanravoApplicationDelegate instance,
      PreferencesManager.DefaultManager mDefaultPreferencesManager) {
    instance.mDefaultPreferencesManager = mDefaultPreferencesManager;
  }

  /**
   * Same LanravoManager type that the CognitoLifecycle factory requests, so both receive whatever
   * the graph binds for it.
   */
  public static void injectMLanravoPreferencesManager(LanravoApplicationDelegate instance,
      PreferencesManager.LanravoManager mLanravoPreferencesManager) {
    instance.mLanravoPreferencesManager = mLanravoPreferencesManager;
  }

  /**
   * Same UserManager type that the CognitoLifecycle factory requests, so both receive whatever the
   * graph binds for it.
   */
  public static void injectMUserPreferencesManager(LanravoApplicationDelegate instance,
      PreferencesManager.UserManager mUserPreferencesManager) {
    instance.mUserPreferencesManager = mUserPreferencesManager;
  }

  public static void injectMPermissionUtils(LanravoApplicationDelegate instance, PermissionUtils mPermissionUtils) {
    instance.mPermissionUtils = mPermissionUtils;
  }

  public static void injectMImageUtils(LanravoApplicationDelegate instance, ImageUtils mImageUtils) {
    instance.mImageUtils = mImageUtils;
  }

  public static void injectMReportScoreManager(LanravoApplicationDelegate instance,
      ReportScoreManager mReportScoreManager) {
    instance.mReportScoreManager = mReportScoreManager;
  }

  public static void injectMCognitoTrackManager(LanravoApplicationDelegate instance,
      CognitoTrackManager mCognitoTrackManager) {
    instance.mCognitoTrackManager = mCognitoTrackManager;
  }

  public static void injectMEventIngestionService(LanravoApplicationDelegate instance,
      EventIngestionService mEventIngestionService) {
    instance.mEventIngestionService = mEventIngestionService;
  }

  /**
   * Same ApiClient type that the ProvideApiClient factory yields from the module.
   */
  public static void injectMApiClient(LanravoApplicationDelegate instance, ApiClient mApiClient) {
    instance.mApiClient = mApiClient;
  }

  public static void injectMOkHttpClient(LanravoApplicationDelegate instance, OkHttpClient mOkHttpClient) {
    instance.mOkHttpClient = mOkHttpClient;
  }

  public static void injectMCrashlyticsUtils(LanravoApplicationDelegate instance, CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  /**
   * DeviceUtils and LocationUtils are also inputs to the CognitoLifecycle factory, so the delegate
   * and the lifecycle owner draw on the same bindings.
   */
  public static void injectMDeviceUtils(LanravoApplicationDelegate instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMDeepLinkUtil(LanravoApplicationDelegate instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  public static void injectMLocationUtils(LanravoApplicationDelegate instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }

  /**
   * Last setter called by injectMembers, so it runs only after every other field on the instance
   * has been assigned.
   */
  public static void injectMPreLaunchManager(LanravoApplicationDelegate instance, PreLaunchManager mPreLaunchManager) {
    instance.mPreLaunchManager = mPreLaunchManager;
  }
}

/*
 * Copies dependencies from eight providers into a LanravoControlCenter during injectMembers, using
 * one static setter per field. The component builds the injector through create(), which passes
 * the providers to the constructor in the same order. Seven providers are resolved with get() once
 * per injection. The activity provider is stored itself, so the control center resolves the
 * Activity each time it calls get() on that field.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

/**
 * Fills the fields of an existing LanravoControlCenter and never constructs it. The static setters
 * write fields directly, so those fields must stay non-private and keep these names.
 */
public final class LanravoControlCenter_MembersInjector implements
    MembersInjector<LanravoControlCenter> {
  private final Provider<Activity> mActivityProvider;

  private final Provider<IntegrationVerification> mIntegrationProvider;

  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<DeviceUtils> mDeviceUtilsProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  private final Provider<LanravoApi> mLanravoApiProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  /**
   * Only stores the providers; nothing is resolved until injectMembers runs.
   */
  public LanravoControlCenter_MembersInjector(Provider<Activity> mActivityProvider,
      Provider<IntegrationVerification> mIntegrationProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider) {
    this.mActivityProvider = mActivityProvider;
    this.mIntegrationProvider = mIntegrationProvider;
    this.mReactControllerProvider = mReactControllerProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mDeviceUtilsProvider = mDeviceUtilsProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
    this.mLanravoApiProvider = mLanravoApiProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface.
   */
  public static MembersInjector<LanravoControlCenter> create(
      Provider<Activity> mActivityProvider,
      Provider<IntegrationVerification> mIntegrationProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<DeviceUtils> mDeviceUtilsProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider) {
    return new LanravoControlCenter_MembersInjector(mActivityProvider, mIntegrationProvider,
        mReactControllerProvider, mLanravoPreferencesProvider, mDeviceUtilsProvider,
        mReportScoreManagerProvider, mLanravoApiProvider, mDeepLinkUtilProvider);
  }

  /**
   * Setters run in field order, and none reads another field, so the order does not change the
   * result.
   */
  @Override
  public void injectMembers(LanravoControlCenter instance) {
    // Hands over the provider rather than calling get(), so no Activity is needed at injection
    // time and each later lookup sees whatever the binding returns then.
    injectMActivity(instance, mActivityProvider);
    // Each get() from here on runs once per injectMembers call; whether two injections share an
    // object depends on that provider's scoping.
    injectMIntegration(instance, mIntegrationProvider.get());
    injectMReactController(instance, mReactControllerProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMDeviceUtils(instance, mDeviceUtilsProvider.get());
    injectMReportScoreManager(instance, mReportScoreManagerProvider.get());
    injectMLanravoApi(instance, mLanravoApiProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
  }

  /**
   * Carries the Current qualifier of the activity binding; the setter only stores the provider it
   * is given.
   */
  @Named(value = "Current")
  public static void injectMActivity(LanravoControlCenter instance,
      Provider<Activity> mActivity) {
    instance.mActivity = mActivity;
  }

  /**
   * These setters overwrite any value already in the field and do no null checks.
   */
  public static void injectMIntegration(LanravoControlCenter instance,
      IntegrationVerification mIntegration) {
    instance.mIntegration = mIntegration;
  }

  public static void injectMReactController(LanravoControlCenter instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }

  public static void injectMLanravoPreferences(LanravoControlCenter instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMDeviceUtils(LanravoControlCenter instance, DeviceUtils mDeviceUtils) {
    instance.mDeviceUtils = mDeviceUtils;
  }

  public static void injectMReportScoreManager(LanravoControlCenter instance,
      ReportScoreManager mReportScoreManager) {
    instance.mReportScoreManager = mReportScoreManager;
  }

  public static void injectMLanravoApi(LanravoControlCenter instance, LanravoApi mLanravoApi) {
    instance.mLanravoApi = mLanravoApi;
  }

  public static void injectMDeepLinkUtil(LanravoControlCenter instance,
      DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }
}

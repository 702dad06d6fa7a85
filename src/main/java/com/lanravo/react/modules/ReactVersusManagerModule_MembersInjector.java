/*
 * Dagger members injector for ReactVersusManagerModule: it keeps one provider per dependency and,
 * on injectMembers, asks each provider for a value and writes it into the matching module field.
 * Unlike the emitter injector, the module receives resolved instances rather than providers, so
 * what each provider returns at injection time is what the module keeps.
 */
package com.lanravo.react.modules;

import android.content.Context;

import com.lanravo.security.ReportScoreManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills ReactVersusManagerModule's five fields from their providers. The fields are assigned
 * directly, so they must stay visible to this class in the same package.
 */
public final class ReactVersusManagerModule_MembersInjector implements MembersInjector<ReactVersusManagerModule> {
  /**
   * Providers are held, not values, so nothing is resolved until injectMembers runs.
   */
  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  private final Provider<PermissionUtils> mPermissionUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  private final Provider<Context> mContextProvider;

  private final Provider<ReportScoreManager> mReportScoreManagerProvider;

  public ReactVersusManagerModule_MembersInjector(
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<Context> mContextProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider) {
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mPermissionUtilsProvider = mPermissionUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
    this.mContextProvider = mContextProvider;
    this.mReportScoreManagerProvider = mReportScoreManagerProvider;
  }

  /**
   * Factory that only forwards its five providers to the constructor, in the same order.
   */
  public static MembersInjector<ReactVersusManagerModule> create(
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider,
      Provider<PermissionUtils> mPermissionUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider,
      Provider<Context> mContextProvider,
      Provider<ReportScoreManager> mReportScoreManagerProvider) {
    return new ReactVersusManagerModule_MembersInjector(mLanravoPreferencesProvider, mPermissionUtilsProvider, mLocationUtilsProvider, mContextProvider, mReportScoreManagerProvider);
  }

  /**
   * Calls every provider's get() once per injection, in field order; a provider that throws leaves
   * the fields after it unset.
   */
  @Override
  public void injectMembers(ReactVersusManagerModule instance) {
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMPermissionUtils(instance, mPermissionUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
    injectMContext(instance, mContextProvider.get());
    injectMReportScoreManager(instance, mReportScoreManagerProvider.get());
  }

  /**
   * Each static setter casts the Object to ReactVersusManagerModule, so another type throws
   * ClassCastException; they can also set a single field without building the injector.
   */
  public static void injectMLanravoPreferences(Object instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    ((ReactVersusManagerModule) instance).mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMPermissionUtils(Object instance, PermissionUtils mPermissionUtils) {
    ((ReactVersusManagerModule) instance).mPermissionUtils = mPermissionUtils;
  }

  public static void injectMLocationUtils(Object instance, LocationUtils mLocationUtils) {
    ((ReactVersusManagerModule) instance).mLocationUtils = mLocationUtils;
  }

  /**
   * Whatever Context the provider yields is stored as is; this class does not choose between an
   * application and an activity context.
   */
  public static void injectMContext(Object instance, Context mContext) {
    ((ReactVersusManagerModule) instance).mContext = mContext;
  }

  public static void injectMReportScoreManager(Object instance,
      ReportScoreManager mReportScoreManager) {
    ((ReactVersusManagerModule) instance).mReportScoreManager = mReportScoreManager;
  }
}

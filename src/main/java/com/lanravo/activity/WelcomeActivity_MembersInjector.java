/*
 * Sets WelcomeActivity's four injected fields. injectMembers calls get() on each Provider and
 * writes the three inherited fields through LanravoInternalActivity_MembersInjector's static
 * helpers, then mCrashlyticsUtils through the helper here. The class holds only the Providers and
 * never stores an injected value itself.
 */
package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills every injected field of WelcomeActivity, inherited ones included, from one Provider each.
 */
public final class WelcomeActivity_MembersInjector implements MembersInjector<WelcomeActivity> {
  /**
   * The first three Providers feed the fields inherited from LanravoInternalActivity.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  /**
   * Feeds the one field WelcomeActivity declares itself.
   */
  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  /**
   * Argument order matches create; the Providers are stored without calling them.
   */
  public WelcomeActivity_MembersInjector(Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
  }

  /**
   * Same as calling the constructor; the result is typed as the MembersInjector interface.
   */
  public static MembersInjector<WelcomeActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider) {
    return new WelcomeActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, mCrashlyticsUtilsProvider);
  }

  @Override
  public void injectMembers(WelcomeActivity instance) {
    // Each call fetches new values from the Providers, so injecting twice can replace the earlier
    // objects.
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    // The own field is written last, after the three inherited ones.
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
  }

  /**
   * Writes the field directly, so mCrashlyticsUtils must stay visible within this package.
   */
  public static void injectMCrashlyticsUtils(WelcomeActivity instance,
      CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }
}

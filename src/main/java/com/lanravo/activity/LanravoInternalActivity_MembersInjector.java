/*
 * Sets the three fields LanravoInternalActivity declares. An instance keeps one Provider per
 * field, and injectMembers takes a value from each and passes it to the matching static helper.
 * The helpers stand alone, so other injectors write the base fields the same way without holding
 * this class.
 */
package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the three injected fields of LanravoInternalActivity. Subclass injectors and the activity
 * components call the static helpers directly, before setting their own fields.
 */
public final class LanravoInternalActivity_MembersInjector implements MembersInjector<LanravoInternalActivity> {
  /**
   * Supplies mPermissions; get() is only called from injectMembers.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  /**
   * The three Providers are kept as given, and nothing is fetched until injectMembers runs.
   */
  public LanravoInternalActivity_MembersInjector(Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
  }

  /**
   * Same as the constructor; the result is typed as the MembersInjector interface.
   */
  public static MembersInjector<LanravoInternalActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider) {
    return new LanravoInternalActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider);
  }

  /**
   * Any LanravoInternalActivity subclass can be passed here, but only these three fields are set
   * on it.
   */
  @Override
  public void injectMembers(LanravoInternalActivity instance) {
    // The order of the three calls makes no difference, since each helper writes a separate field.
    injectMPermissions(instance, mPermissionsProvider.get());
    injectMControlCenter(instance, mControlCenterProvider.get());
    injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
  }

  /**
   * Each helper writes the field directly, so the fields must stay visible within this package.
   */
  public static void injectMPermissions(LanravoInternalActivity instance,
      PermissionUtils mPermissions) {
    instance.mPermissions = mPermissions;
  }

  public static void injectMControlCenter(LanravoInternalActivity instance,
      LanravoControlCenter mControlCenter) {
    instance.mControlCenter = mControlCenter;
  }

  public static void injectMLanravoPreferencesManager(LanravoInternalActivity instance,
      PreferencesManager.LanravoManager mLanravoPreferencesManager) {
    instance.mLanravoPreferencesManager = mLanravoPreferencesManager;
  }
}

/*
 * Sets AppDisabledActivity's five injected fields in one pass. injectMembers calls get() on each
 * Provider and writes the three inherited fields through LanravoInternalActivity_MembersInjector's
 * static helpers, then the activity's own two fields through the static helpers here. The class
 * holds only the Providers and never stores an injected value itself.
 */
package com.lanravo.activity;

import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoControlCenter;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills every injected field of AppDisabledActivity, inherited ones included, from one Provider
 * each. The activity's own fields carry no m prefix, so neither do their helpers.
 */
public final class AppDisabledActivity_MembersInjector implements MembersInjector<AppDisabledActivity> {
  /**
   * Used only for the inherited fields, which are written through the base class's helpers.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  private final Provider<LanravoReactNativeController> reactControllerProvider;

  private final Provider<LanravoActionManager> lanravoActionManagerProvider;

  /**
   * The parameter order must match the order of the create arguments; both take the same five
   * Providers.
   */
  public AppDisabledActivity_MembersInjector(Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> reactControllerProvider,
      Provider<LanravoActionManager> lanravoActionManagerProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.reactControllerProvider = reactControllerProvider;
    this.lanravoActionManagerProvider = lanravoActionManagerProvider;
  }

  /**
   * Same as calling the constructor; the result is typed as the MembersInjector interface.
   */
  public static MembersInjector<AppDisabledActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> reactControllerProvider,
      Provider<LanravoActionManager> lanravoActionManagerProvider) {
    return new AppDisabledActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, reactControllerProvider, lanravoActionManagerProvider);
  }

  /**
   * Each call asks every Provider again, so whether two activities share an object depends only on
   * what the Provider returns.
   */
  @Override
  public void injectMembers(AppDisabledActivity instance) {
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    // The activity's own fields come after the inherited three; a null from a Provider is written
    // as is.
    injectReactController(instance, reactControllerProvider.get());
    injectLanravoActionManager(instance, lanravoActionManagerProvider.get());
  }

  /**
   * Public and static, so callers can set this one field without building an injector.
   */
  public static void injectReactController(AppDisabledActivity instance,
      LanravoReactNativeController reactController) {
    instance.reactController = reactController;
  }

  public static void injectLanravoActionManager(AppDisabledActivity instance,
      LanravoActionManager lanravoActionManager) {
    instance.lanravoActionManager = lanravoActionManager;
  }
}

/*
 * Fills a HomeActivity's injected fields from fourteen providers. The constructor and create()
 * only store the providers. injectMembers then calls get() on each provider once and writes the
 * value into a field. The first three values go to base-class fields through
 * LanravoInternalActivity_MembersInjector, and the other eleven go to HomeActivity's own fields
 * through the static inject methods below. Those methods assign the fields directly, so the fields
 * must be non-private and visible from this package.
 */
package com.lanravo.activity.home;

import com.lanravo.LanravoActionManager;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.LanravoInternalActivity_MembersInjector;
import com.lanravo.activity.home.HomeActivity.CognitoLifecycleOwner;
import com.lanravo.activity.home.HomeActivity.Controller;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.UserApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManager.LanravoManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  /**
   * This fills the base-class field mPermissions, while permissionUtilsProvider fills
   * HomeActivity's own permissionUtils field.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  /**
   * LanravoManager likewise has two providers: this one for the base-class field
   * mLanravoPreferencesManager, and mLanravoPreferencesProvider for HomeActivity's
   * mLanravoPreferences.
   */
  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  /**
   * This supplies the activity's mController, the HomeActivity.Controller implementation its
   * controller calls are routed to.
   */
  private final Provider<Controller> mControllerProvider;

  private final Provider<UserApi> mUserApiProvider;

  private final Provider<LanravoApi> mLanravoApiProvider;

  private final Provider<LanravoManager> mLanravoPreferencesProvider;

  private final Provider<CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider;

  private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

  private final Provider<LanravoActionManager> mLanravoActionManagerProvider;

  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  /**
   * This one fills the activity's own mReactController, which is set separately from the
   * controller's field of the same name.
   */
  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  /**
   * This is the second PermissionUtils provider, used only by injectPermissionUtils.
   */
  private final Provider<PermissionUtils> permissionUtilsProvider;

  private final Provider<LocationUtils> mLocationUtilsProvider;

  /**
   * Arguments are positional and several share a type: the two PermissionUtils providers and the
   * two LanravoManager providers. Swapping them still compiles but fills the wrong fields, so keep
   * the order identical to create().
   */
  public HomeActivity_MembersInjector(Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<Controller> mControllerProvider, Provider<UserApi> mUserApiProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<LanravoManager> mLanravoPreferencesProvider,
      Provider<CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<PermissionUtils> permissionUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    // The stored providers are not null-checked, so a null provider only fails later, when
    // injectMembers calls get() on it.
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mControllerProvider = mControllerProvider;
    this.mUserApiProvider = mUserApiProvider;
    this.mLanravoApiProvider = mLanravoApiProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
    this.mCognitoLifecycleOwnerProvider = mCognitoLifecycleOwnerProvider;
    this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    this.mLanravoActionManagerProvider = mLanravoActionManagerProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
    this.mReactControllerProvider = mReactControllerProvider;
    this.permissionUtilsProvider = permissionUtilsProvider;
    this.mLocationUtilsProvider = mLocationUtilsProvider;
  }

  /**
   * This forwards its arguments unchanged and in the same positions to the constructor.
   */
  public static MembersInjector<HomeActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<Controller> mControllerProvider, Provider<UserApi> mUserApiProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<LanravoManager> mLanravoPreferencesProvider,
      Provider<CognitoLifecycleOwner> mCognitoLifecycleOwnerProvider,
      Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider,
      Provider<LanravoActionManager> mLanravoActionManagerProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider,
      Provider<LanravoReactNativeController> mReactControllerProvider,
      Provider<PermissionUtils> permissionUtilsProvider,
      Provider<LocationUtils> mLocationUtilsProvider) {
    return new HomeActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, mControllerProvider, mUserApiProvider, mLanravoApiProvider, mLanravoPreferencesProvider, mCognitoLifecycleOwnerProvider, mCrashlyticsUtilsProvider, mLanravoActionManagerProvider, mDeepLinkUtilProvider, mReactControllerProvider, permissionUtilsProvider, mLocationUtilsProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    // Base-class fields are filled before the subclass fields, one provider.get() per field, so
    // whether two fields share an object depends on each provider.
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    // The assignments do not depend on one another, so changing their order only changes when each
    // provider's get() runs.
    injectMController(instance, mControllerProvider.get());
    injectMUserApi(instance, mUserApiProvider.get());
    injectMLanravoApi(instance, mLanravoApiProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
    injectMCognitoLifecycleOwner(instance, mCognitoLifecycleOwnerProvider.get());
    injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    injectMLanravoActionManager(instance, mLanravoActionManagerProvider.get());
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
    injectMReactController(instance, mReactControllerProvider.get());
    injectPermissionUtils(instance, permissionUtilsProvider.get());
    injectMLocationUtils(instance, mLocationUtilsProvider.get());
  }

  /**
   * Static setters like this one let a single field be set without building the whole injector,
   * and each one is a plain field write.
   */
  public static void injectMController(HomeActivity instance, Controller mController) {
    instance.mController = mController;
  }

  public static void injectMUserApi(HomeActivity instance, UserApi mUserApi) {
    instance.mUserApi = mUserApi;
  }

  public static void injectMLanravoApi(HomeActivity instance, LanravoApi mLanravoApi) {
    instance.mLanravoApi = mLanravoApi;
  }

  public static void injectMLanravoPreferences(HomeActivity instance,
      LanravoManager mLanravoPreferences) {
    instance.mLanravoPreferences = mLanravoPreferences;
  }

  public static void injectMCognitoLifecycleOwner(HomeActivity instance,
      CognitoLifecycleOwner mCognitoLifecycleOwner) {
    instance.mCognitoLifecycleOwner = mCognitoLifecycleOwner;
  }

  public static void injectMCrashlyticsUtils(HomeActivity instance,
      CrashlyticsUtils mCrashlyticsUtils) {
    instance.mCrashlyticsUtils = mCrashlyticsUtils;
  }

  public static void injectMLanravoActionManager(HomeActivity instance,
      LanravoActionManager mLanravoActionManager) {
    instance.mLanravoActionManager = mLanravoActionManager;
  }

  public static void injectMDeepLinkUtil(HomeActivity instance, DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }

  /**
   * This assigns the activity's mReactController directly, and it is independent of
   * HomeActivityControllerImpl's mReactController.
   */
  public static void injectMReactController(HomeActivity instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }

  /**
   * This field's name has no m prefix, unlike its neighbours, and it is the second PermissionUtils
   * value the activity receives.
   */
  public static void injectPermissionUtils(HomeActivity instance,
      PermissionUtils permissionUtils) {
    instance.permissionUtils = permissionUtils;
  }

  public static void injectMLocationUtils(HomeActivity instance, LocationUtils mLocationUtils) {
    instance.mLocationUtils = mLocationUtils;
  }
}

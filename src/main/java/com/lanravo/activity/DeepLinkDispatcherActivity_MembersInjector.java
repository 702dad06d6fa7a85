/*
 * Fills a DeepLinkDispatcherActivity's injected fields from eight Providers, which the constructor
 * or the create factory receive in one fixed order. injectMembers hands the seven inherited fields
 * to the static setters of the LanravoInternalActivity and LoadingActivity injectors. It sets the
 * activity's own DeepLinkUtil through injectMDeepLinkUtil, so one call fills the whole class
 * hierarchy.
 */
package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeepLinkUtil;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeepLinkDispatcherActivity_MembersInjector implements MembersInjector<DeepLinkDispatcherActivity> {
  /**
   * Each provider is only held here; get() is not called until injectMembers runs for a given
   * activity.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  private final Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider;

  private final Provider<ImagePrefetcher> mImagePrefetcherProvider;

  private final Provider<LanravoApi> mLanravoApiProvider;

  private final Provider<ApiClient> mApiClientProvider;

  /**
   * This is the only provider whose field belongs to DeepLinkDispatcherActivity itself; the other
   * seven feed superclass fields.
   */
  private final Provider<DeepLinkUtil> mDeepLinkUtilProvider;

  public DeepLinkDispatcherActivity_MembersInjector(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<ImagePrefetcher> mImagePrefetcherProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<ApiClient> mApiClientProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider) {
    // These are plain assignments with no checks, so a null provider only shows up later as a
    // NullPointerException inside injectMembers.
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mLanravoReactNativeControllerProvider = mLanravoReactNativeControllerProvider;
    this.mImagePrefetcherProvider = mImagePrefetcherProvider;
    this.mLanravoApiProvider = mLanravoApiProvider;
    this.mApiClientProvider = mApiClientProvider;
    this.mDeepLinkUtilProvider = mDeepLinkUtilProvider;
  }

  /**
   * Static factory that forwards its arguments unchanged; its parameter order must match the
   * constructor's, because both take the same eight providers by position.
   */
  public static MembersInjector<DeepLinkDispatcherActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<ImagePrefetcher> mImagePrefetcherProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<ApiClient> mApiClientProvider,
      Provider<DeepLinkUtil> mDeepLinkUtilProvider) {
    return new DeepLinkDispatcherActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, mLanravoReactNativeControllerProvider, mImagePrefetcherProvider, mLanravoApiProvider, mApiClientProvider, mDeepLinkUtilProvider);
  }

  /**
   * Fields are set from the top of the hierarchy down: LanravoInternalActivity, then
   * LoadingActivity, then this class. Each Provider.get() is called once per injectMembers call.
   * Whether that yields a fresh object depends on the binding's scope.
   */
  @Override
  public void injectMembers(DeepLinkDispatcherActivity instance) {
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    // The four LoadingActivity fields include mLanravoReactNativeController, which
    // DeepLinkDispatcherActivity reads when it checks whether React Native is ready.
    LoadingActivity_MembersInjector.injectMLanravoReactNativeController(instance, mLanravoReactNativeControllerProvider.get());
    LoadingActivity_MembersInjector.injectMImagePrefetcher(instance, mImagePrefetcherProvider.get());
    LoadingActivity_MembersInjector.injectMLanravoApi(instance, mLanravoApiProvider.get());
    LoadingActivity_MembersInjector.injectMApiClient(instance, mApiClientProvider.get());
    // If the same activity is injected twice, every field is simply overwritten with whatever its
    // provider returns at that time.
    injectMDeepLinkUtil(instance, mDeepLinkUtilProvider.get());
  }

  /**
   * Writes the field directly rather than through a setter, which only compiles while
   * mDeepLinkUtil stays non-private and this class stays in the com.lanravo.activity package.
   */
  public static void injectMDeepLinkUtil(DeepLinkDispatcherActivity instance,
      DeepLinkUtil mDeepLinkUtil) {
    instance.mDeepLinkUtil = mDeepLinkUtil;
  }
}

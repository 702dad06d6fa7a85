/*
 * Sets LoadingActivity's seven injected fields. injectMembers calls get() on each of the seven
 * Providers once per call, writing the three inherited fields through
 * LanravoInternalActivity_MembersInjector's static helpers and the four LoadingActivity fields
 * through the helpers here. Each helper is a single field assignment. The class keeps only the
 * Providers and never stores an injected value.
 */
package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills every injected field of LoadingActivity, inherited ones included, from one Provider each.
 */
public final class LoadingActivity_MembersInjector implements MembersInjector<LoadingActivity> {
  /**
   * The first three Providers feed the fields inherited from LanravoInternalActivity.
   */
  private final Provider<PermissionUtils> mPermissionsProvider;

  private final Provider<LanravoControlCenter> mControlCenterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

  /**
   * The next four Providers feed fields LoadingActivity declares itself.
   */
  private final Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider;

  private final Provider<ImagePrefetcher> mImagePrefetcherProvider;

  private final Provider<LanravoApi> mLanravoApiProvider;

  private final Provider<ApiClient> mApiClientProvider;

  /**
   * Argument order matches create and the order in which injectMembers uses the Providers;
   * swapping two Providers of the same type would not be caught by the compiler.
   */
  public LoadingActivity_MembersInjector(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<ImagePrefetcher> mImagePrefetcherProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<ApiClient> mApiClientProvider) {
    this.mPermissionsProvider = mPermissionsProvider;
    this.mControlCenterProvider = mControlCenterProvider;
    this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
    this.mLanravoReactNativeControllerProvider = mLanravoReactNativeControllerProvider;
    this.mImagePrefetcherProvider = mImagePrefetcherProvider;
    this.mLanravoApiProvider = mLanravoApiProvider;
    this.mApiClientProvider = mApiClientProvider;
  }

  /**
   * Same as calling the constructor; the result is typed as the MembersInjector interface.
   */
  public static MembersInjector<LoadingActivity> create(
      Provider<PermissionUtils> mPermissionsProvider,
      Provider<LanravoControlCenter> mControlCenterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
      Provider<LanravoReactNativeController> mLanravoReactNativeControllerProvider,
      Provider<ImagePrefetcher> mImagePrefetcherProvider,
      Provider<LanravoApi> mLanravoApiProvider,
      Provider<ApiClient> mApiClientProvider) {
    return new LoadingActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, mLanravoReactNativeControllerProvider, mImagePrefetcherProvider, mLanravoApiProvider, mApiClientProvider);
  }

  /**
   * Base-class fields are set first, then LoadingActivity's own.
   */
  @Override
  public void injectMembers(LoadingActivity instance) {
    // A fresh get() on every call, so the sharing of objects between activities follows each
    // Provider's own behavior.
    LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
    LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
    LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
    // The four LoadingActivity fields are written here in declaration order; a null from a
    // Provider is stored as is.
    injectMLanravoReactNativeController(instance, mLanravoReactNativeControllerProvider.get());
    injectMImagePrefetcher(instance, mImagePrefetcherProvider.get());
    injectMLanravoApi(instance, mLanravoApiProvider.get());
    injectMApiClient(instance, mApiClientProvider.get());
  }

  /**
   * Writes the field directly, so mLanravoReactNativeController must stay visible within this
   * package and cannot be private.
   */
  public static void injectMLanravoReactNativeController(LoadingActivity instance,
      LanravoReactNativeController mLanravoReactNativeController) {
    instance.mLanravoReactNativeController = mLanravoReactNativeController;
  }

  /**
   * Writes the field directly, so mImagePrefetcher must stay visible within this package.
   */
  public static void injectMImagePrefetcher(LoadingActivity instance,
      ImagePrefetcher mImagePrefetcher) {
    instance.mImagePrefetcher = mImagePrefetcher;
  }

  /**
   * Writes the field directly, so mLanravoApi must stay visible within this package.
   */
  public static void injectMLanravoApi(LoadingActivity instance, LanravoApi mLanravoApi) {
    instance.mLanravoApi = mLanravoApi;
  }

  /**
   * Writes the field directly, so mApiClient must stay visible within this package.
   */
  public static void injectMApiClient(LoadingActivity instance, ApiClient mApiClient) {
    instance.mApiClient = mApiClient;
  }
}

/*
 * Dagger members injector that assigns the held Activity provider to ImageUtils.mActivity;
 * injectMembers and the static injectMActivity that ImageUtils_Factory calls make the same
 * assignment.
 */
package com.lanravo.util;

import android.app.Activity;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

public final class ImageUtils_MembersInjector implements MembersInjector<ImageUtils> {
  private final Provider<Activity> mActivityProvider;

  public ImageUtils_MembersInjector(Provider<Activity> mActivityProvider) {
    this.mActivityProvider = mActivityProvider;
  }

  public static MembersInjector<ImageUtils> create(Provider<Activity> mActivityProvider) {
    return new ImageUtils_MembersInjector(mActivityProvider);
  }

  @Override
  public void injectMembers(ImageUtils instance) {
    injectMActivity(instance, mActivityProvider);
  }

  @Named("Current")
  public static void injectMActivity(ImageUtils instance, Provider<Activity> mActivity) {
    // The provider itself is stored, not an Activity, so each later get() on it asks the provider
    // again.
    instance.mActivity = mActivity;
  }
}

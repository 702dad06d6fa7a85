/*
 * Dagger factory for ImageUtils: each get constructs a new instance, then fills its mActivity
 * field through ImageUtils_MembersInjector with the provider given at creation.
 */
package com.lanravo.util;

import android.app.Activity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageUtils_Factory implements Factory<ImageUtils> {
  private final Provider<Activity> mActivityProvider;

  public ImageUtils_Factory(Provider<Activity> mActivityProvider) {
    this.mActivityProvider = mActivityProvider;
  }

  @Override
  public ImageUtils get() {
    ImageUtils instance = newInstance();
    // Injection runs after construction because mActivity is an injected field, not a constructor
    // parameter.
    ImageUtils_MembersInjector.injectMActivity(instance, mActivityProvider);
    return instance;
  }

  public static ImageUtils_Factory create(Provider<Activity> mActivityProvider) {
    return new ImageUtils_Factory(mActivityProvider);
  }

  public static ImageUtils newInstance() {
    return new ImageUtils();
  }
}

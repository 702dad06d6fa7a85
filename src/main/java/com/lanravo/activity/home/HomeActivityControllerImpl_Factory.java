/*
 * Builds HomeActivityControllerImpl objects: get() calls the empty constructor and then sets
 * mReactController through HomeActivityControllerImpl_MembersInjector, using a value taken from
 * the stored provider.
 */
package com.lanravo.activity.home;

import com.lanravo.react.LanravoReactNativeController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeActivityControllerImpl_Factory
        implements Factory<HomeActivityControllerImpl> {
  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  public HomeActivityControllerImpl_Factory(
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    this.mReactControllerProvider = mReactControllerProvider;
  }

  @Override
  public HomeActivityControllerImpl get() {
    // newInstance returns an object whose mReactController is still null, so it is only usable
    // after the injection on the next line.
    HomeActivityControllerImpl instance = newInstance();
    // The provider is asked for a value on every get() call, and get() itself creates a new
    // controller each time.
    HomeActivityControllerImpl_MembersInjector.injectMReactController(instance, mReactControllerProvider.get());
    return instance;
  }

  public static HomeActivityControllerImpl_Factory create(
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    return new HomeActivityControllerImpl_Factory(mReactControllerProvider);
  }

  public static HomeActivityControllerImpl newInstance() {
    return new HomeActivityControllerImpl();
  }
}

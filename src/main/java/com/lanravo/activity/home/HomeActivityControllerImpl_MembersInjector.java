/*
 * Sets the single injected field of HomeActivityControllerImpl after construction. injectMembers
 * takes one value from the stored Provider per call and writes it through the static helper. The
 * helper can also be called on its own, without an injector instance.
 */
package com.lanravo.activity.home;

import com.lanravo.react.LanravoReactNativeController;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the one injected field of HomeActivityControllerImpl after construction.
 */
public final class HomeActivityControllerImpl_MembersInjector implements MembersInjector<HomeActivityControllerImpl> {
  /**
   * get() is only called when injectMembers runs.
   */
  private final Provider<LanravoReactNativeController> mReactControllerProvider;

  public HomeActivityControllerImpl_MembersInjector(
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    this.mReactControllerProvider = mReactControllerProvider;
  }

  public static MembersInjector<HomeActivityControllerImpl> create(
      Provider<LanravoReactNativeController> mReactControllerProvider) {
    return new HomeActivityControllerImpl_MembersInjector(mReactControllerProvider);
  }

  /**
   * Calling this again replaces mReactController with whatever the Provider returns next.
   */
  @Override
  public void injectMembers(HomeActivityControllerImpl instance) {
    injectMReactController(instance, mReactControllerProvider.get());
  }

  /**
   * Writes the field directly, so mReactController must stay visible within this package.
   */
  public static void injectMReactController(HomeActivityControllerImpl instance,
      LanravoReactNativeController mReactController) {
    instance.mReactController = mReactController;
  }
}

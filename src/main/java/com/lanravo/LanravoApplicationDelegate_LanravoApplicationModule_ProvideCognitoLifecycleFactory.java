/*
 * Creates a HomeActivity.CognitoLifecycleOwner on demand. get() takes one value from each of the
 * five providers and passes them to the static provideCognitoLifecycle. That method forwards them
 * to the module and rejects a null result. Nothing is cached here, so each get() calls every
 * provider again and asks the module again.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies HomeActivity.CognitoLifecycleOwner from the module, built from a Context,
 * LocationUtils, the Lanravo and user preference managers, and DeviceUtils.
 */
public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoLifecycleFactory implements Factory<HomeActivity.CognitoLifecycleOwner> {
  private final LanravoApplicationDelegate.LanravoApplicationModule module;

  /**
   * Typed only as Context, so the lifecycle owner receives whichever Context binding the graph
   * supplies.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LocationUtils> locationUtilsProvider;

  /**
   * The Lanravo and user preference managers come from separate providers with distinct types,
   * matching the separate fields that LanravoApplicationDelegate_MembersInjector fills.
   */
  private final Provider<PreferencesManager.LanravoManager> lanravoManagerProvider;

  private final Provider<PreferencesManager.UserManager> userManagerProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  /**
   * Only stores the providers; none is invoked until get(), so no dependency is resolved at
   * construction.
   */
  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoLifecycleFactory(
      LanravoApplicationDelegate.LanravoApplicationModule module, Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoManagerProvider,
      Provider<PreferencesManager.UserManager> userManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.locationUtilsProvider = locationUtilsProvider;
    this.lanravoManagerProvider = lanravoManagerProvider;
    this.userManagerProvider = userManagerProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public HomeActivity.CognitoLifecycleOwner get() {
    // Java evaluates these arguments left to right, so if one provider throws, the later providers
    // are not called and the module method is never reached.
    return provideCognitoLifecycle(module, contextProvider.get(), locationUtilsProvider.get(), lanravoManagerProvider.get(), userManagerProvider.get(), deviceUtilsProvider.get());
  }

  /**
   * Mirrors the constructor argument for argument.
   */
  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoLifecycleFactory create(
      LanravoApplicationDelegate.LanravoApplicationModule module, Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoManagerProvider,
      Provider<PreferencesManager.UserManager> userManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoLifecycleFactory(module, contextProvider, locationUtilsProvider, lanravoManagerProvider, userManagerProvider, deviceUtilsProvider);
  }

  /**
   * The argument order must stay aligned with the module method's parameters. LanravoManager and
   * UserManager are distinct types, so a swap would fail to compile, but the other parameters are
   * checked only by type.
   */
  public static HomeActivity.CognitoLifecycleOwner provideCognitoLifecycle(
      LanravoApplicationDelegate.LanravoApplicationModule instance, Context context,
      LocationUtils locationUtils, PreferencesManager.LanravoManager lanravoManager,
      PreferencesManager.UserManager userManager, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(instance.provideCognitoLifecycle(context, locationUtils, lanravoManager, userManager, deviceUtils));
  }
}

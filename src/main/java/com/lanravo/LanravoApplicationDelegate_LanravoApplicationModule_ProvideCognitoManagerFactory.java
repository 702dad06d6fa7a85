/*
 * Supplies a CognitoTrackManager by handing five dependencies, each pulled from its own Provider,
 * to the module's provideCognitoManager. get() resolves the providers and delegates to the static
 * provideCognitoManager, which also serves callers that already hold the arguments. create() only
 * wraps the module and providers in a new factory. Nothing is cached here, so every get() queries
 * every provider again and has the module build anew.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoManagerFactory
    implements Factory<CognitoTrackManager> {
  /**
   * The module whose provideCognitoManager does the actual construction; it stays fixed for the
   * factory's lifetime.
   */
  private final LanravoApplicationModule module;
  private final Provider<Context> contextProvider;
  private final Provider<LocationUtils> locationUtilsProvider;
  private final Provider<PreferencesManager.LanravoManager> lanravoManagerProvider;
  private final Provider<PreferencesManager.UserManager> userManagerProvider;
  private final Provider<DeviceUtils> deviceUtilsProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoManagerFactory(
      LanravoApplicationModule module,
      Provider<Context> contextProvider,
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
  public CognitoTrackManager get() {
    // Java evaluates the arguments left to right, so the providers are queried in the order
    // context, location, Lanravo manager, user manager, device. If one throws, the later ones are
    // not called and the module is never reached.
    return provideCognitoManager(
        module,
        contextProvider.get(),
        locationUtilsProvider.get(),
        lanravoManagerProvider.get(),
        userManagerProvider.get(),
        deviceUtilsProvider.get());
  }

  public static LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoManagerFactory create(
      LanravoApplicationModule module,
      Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoManagerProvider,
      Provider<PreferencesManager.UserManager> userManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideCognitoManagerFactory(
        module,
        contextProvider,
        locationUtilsProvider,
        lanravoManagerProvider,
        userManagerProvider,
        deviceUtilsProvider);
  }

  public static CognitoTrackManager provideCognitoManager(
      LanravoApplicationModule instance,
      Context context,
      LocationUtils locationUtils,
      PreferencesManager.LanravoManager lanravoManager,
      PreferencesManager.UserManager userManager,
      DeviceUtils deviceUtils) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so
    // callers of get() never receive null.
    return Preconditions.checkNotNullFromProvides(
        instance.provideCognitoManager(
            context, locationUtils, lanravoManager, userManager, deviceUtils));
  }
}

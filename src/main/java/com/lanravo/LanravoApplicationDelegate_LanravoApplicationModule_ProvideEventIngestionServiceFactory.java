/*
 * Supplies an EventIngestionService by resolving a Context, LocationUtils, the Lanravo and user
 * preference managers, and DeviceUtils from their providers. It passes them to the module's
 * provideEventIngestionService. It takes the same five input types in the same order as the
 * Cognito manager factory. get() resolves and delegates, while the static
 * provideEventIngestionService holds the module call and the null check.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate.LanravoApplicationModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.tracking.EventIngestionService;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class
LanravoApplicationDelegate_LanravoApplicationModule_ProvideEventIngestionServiceFactory
    implements Factory<EventIngestionService> {
  private final LanravoApplicationModule module;
  /**
   * Each of these five providers is queried once per get(); none of their results is stored in a
   * field.
   */
  private final Provider<Context> contextProvider;
  private final Provider<LocationUtils> locationUtilsProvider;
  private final Provider<PreferencesManager.LanravoManager> lanravoManagerProvider;
  private final Provider<PreferencesManager.UserManager> userManagerProvider;
  private final Provider<DeviceUtils> deviceUtilsProvider;

  public LanravoApplicationDelegate_LanravoApplicationModule_ProvideEventIngestionServiceFactory(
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
  public EventIngestionService get() {
    // Arguments are evaluated left to right, so context is fetched first and DeviceUtils last. An
    // exception from an earlier provider skips the remaining providers and the module call.
    return provideEventIngestionService(
        module,
        contextProvider.get(),
        locationUtilsProvider.get(),
        lanravoManagerProvider.get(),
        userManagerProvider.get(),
        deviceUtilsProvider.get());
  }

  public static
  LanravoApplicationDelegate_LanravoApplicationModule_ProvideEventIngestionServiceFactory create(
      LanravoApplicationModule module,
      Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoManagerProvider,
      Provider<PreferencesManager.UserManager> userManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new LanravoApplicationDelegate_LanravoApplicationModule_ProvideEventIngestionServiceFactory(
        module,
        contextProvider,
        locationUtilsProvider,
        lanravoManagerProvider,
        userManagerProvider,
        deviceUtilsProvider);
  }

  public static EventIngestionService provideEventIngestionService(
      LanravoApplicationModule instance,
      Context context,
      LocationUtils locationUtils,
      PreferencesManager.LanravoManager lanravoManager,
      PreferencesManager.UserManager userManager,
      DeviceUtils deviceUtils) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so get()
    // never hands out a null service.
    return Preconditions.checkNotNullFromProvides(
        instance.provideEventIngestionService(
            context, locationUtils, lanravoManager, userManager, deviceUtils));
  }
}

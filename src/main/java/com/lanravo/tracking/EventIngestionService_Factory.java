/*
 * Builds EventIngestionService objects for dependency injection: five Providers are held until get
 * is called, then each is resolved and its value passed to the service constructor in parameter
 * order. Each get call builds a new service, and that constructor starts a batch thread, registers
 * lifecycle callbacks when given an Application, and queues install and launch events, so extra
 * calls repeat that work.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventIngestionService_Factory implements Factory<EventIngestionService> {
  /**
   * Providers are stored unresolved; no dependency is created until get runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LocationUtils> locationUtilsProvider;

  private final Provider<PreferencesManager.LanravoManager> lanravoPreferencesManagerProvider;

  private final Provider<PreferencesManager.UserManager> userPreferencesManagerProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  public EventIngestionService_Factory(Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> userPreferencesManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.contextProvider = contextProvider;
    this.locationUtilsProvider = locationUtilsProvider;
    this.lanravoPreferencesManagerProvider = lanravoPreferencesManagerProvider;
    this.userPreferencesManagerProvider = userPreferencesManagerProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public EventIngestionService get() {
    // Every Provider is resolved again on each call, so this factory itself does not cache the
    // service.
    return newInstance(contextProvider.get(), locationUtilsProvider.get(), lanravoPreferencesManagerProvider.get(), userPreferencesManagerProvider.get(), deviceUtilsProvider.get());
  }

  /**
   * Only wraps the Providers, resolving none of them.
   */
  public static EventIngestionService_Factory create(Provider<Context> contextProvider,
      Provider<LocationUtils> locationUtilsProvider,
      Provider<PreferencesManager.LanravoManager> lanravoPreferencesManagerProvider,
      Provider<PreferencesManager.UserManager> userPreferencesManagerProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new EventIngestionService_Factory(contextProvider, locationUtilsProvider, lanravoPreferencesManagerProvider, userPreferencesManagerProvider, deviceUtilsProvider);
  }

  /**
   * Skips the Providers for callers that already hold the five dependencies, but still runs every
   * side effect of the service constructor.
   */
  public static EventIngestionService newInstance(Context context, LocationUtils location,
      PreferencesManager.LanravoManager lanravoPreferencesManager,
      PreferencesManager.UserManager userPreferencesManager, DeviceUtils deviceUtils) {
    return new EventIngestionService(context, location, lanravoPreferencesManager, userPreferencesManager, deviceUtils);
  }
}

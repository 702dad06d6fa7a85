/*
 * Holds one provider per dependency. injectMembers fetches a value from each provider and assigns
 * it straight into the matching field of a controller that has already been built. The static
 * inject methods do that assignment and can be called on their own, casting the given object to
 * the controller type. create is a static factory that only wraps the constructor.
 */
package com.lanravo.react;

import com.lanravo.storage.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the four field dependencies of an existing LanravoReactNativeControllerImpl. The fields are
 * assigned directly, so they must stay visible to this class in the same package.
 */
public final class LanravoReactNativeControllerImpl_MembersInjector implements MembersInjector<LanravoReactNativeControllerImpl> {
  /**
   * The providers themselves are stored, not their values, so each injectMembers call asks them
   * again for an instance.
   */
  private final Provider<LanravoOTAPackage> mPackageProvider;

  private final Provider<LanravoReactBridge> mReactBridgeProvider;

  private final Provider<LanravoReactNativeController.ReactEmitter> mReactEmitterProvider;

  private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider;

  public LanravoReactNativeControllerImpl_MembersInjector(
      Provider<LanravoOTAPackage> mPackageProvider,
      Provider<LanravoReactBridge> mReactBridgeProvider,
      Provider<LanravoReactNativeController.ReactEmitter> mReactEmitterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    this.mPackageProvider = mPackageProvider;
    this.mReactBridgeProvider = mReactBridgeProvider;
    this.mReactEmitterProvider = mReactEmitterProvider;
    this.mLanravoPreferencesProvider = mLanravoPreferencesProvider;
  }

  public static MembersInjector<LanravoReactNativeControllerImpl> create(
      Provider<LanravoOTAPackage> mPackageProvider,
      Provider<LanravoReactBridge> mReactBridgeProvider,
      Provider<LanravoReactNativeController.ReactEmitter> mReactEmitterProvider,
      Provider<PreferencesManager.LanravoManager> mLanravoPreferencesProvider) {
    return new LanravoReactNativeControllerImpl_MembersInjector(mPackageProvider, mReactBridgeProvider, mReactEmitterProvider, mLanravoPreferencesProvider);
  }

  @Override
  public void injectMembers(LanravoReactNativeControllerImpl instance) {
    // Fields are set in this order; if a provider's get throws, the fields before it stay set and
    // the rest keep their old values.
    injectMPackage(instance, mPackageProvider.get());
    injectMReactBridge(instance, mReactBridgeProvider.get());
    injectMReactEmitter(instance, mReactEmitterProvider.get());
    injectMLanravoPreferences(instance, mLanravoPreferencesProvider.get());
  }

  /**
   * LanravoOTAPackage is package-private, so the component outside this package passes it as
   * Object.
   */
  public static void injectMPackage(Object instance, Object mPackage) {
    ((LanravoReactNativeControllerImpl) instance).mPackage = (LanravoOTAPackage) mPackage;
  }

  /**
   * instance is typed Object and cast, so passing anything other than a
   * LanravoReactNativeControllerImpl throws ClassCastException.
   */
  public static void injectMReactBridge(Object instance, LanravoReactBridge mReactBridge) {
    ((LanravoReactNativeControllerImpl) instance).mReactBridge = mReactBridge;
  }

  public static void injectMReactEmitter(Object instance,
      LanravoReactNativeController.ReactEmitter mReactEmitter) {
    ((LanravoReactNativeControllerImpl) instance).mReactEmitter = mReactEmitter;
  }

  public static void injectMLanravoPreferences(Object instance,
      PreferencesManager.LanravoManager mLanravoPreferences) {
    ((LanravoReactNativeControllerImpl) instance).mLanravoPreferences = mLanravoPreferences;
  }
}

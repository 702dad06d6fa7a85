/*
 * Declares the contract of the React Native controller. It reacts to React instance events, sets
 * up the root view, emits named events with map, string, boolean or no data, and updates OTA
 * packages, themes and image prefetch lists with or without progress receivers. It also defines
 * the Dagger subcomponent that injects LanravoReactNativeControllerImpl. One module of that
 * subcomponent supplies the current ReactContext, and another binds a single ReactEmitter per
 * component.
 */
package com.lanravo.react;

import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.VenmoClient;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.FileUpdateProgressReceiver;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

public interface LanravoReactNativeController extends ReactInstanceManager.ReactInstanceEventListener, LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoReactNativeController> {
  String OTA_DIR = "ota";

  boolean useDeveloperSupport();

  ReactInstanceManager getReactInstanceManager();

  void setupReactRootView(Bundle sessionData);

  void releaseStaleAssets();

  void emit(String eventName);

  void emit(String eventName, ReadableMap data);

  void emit(String eventName, String data);

  void emit(String eventName, boolean data);

  void handleBraintreeDuringOnResume(HomeActivity homeActivity, int requestCode, Intent resultData);

  void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);

  void onLaunchDataUpdated(String json);

  boolean hasExistingReactRootView();

  void updateOtaAndThemeOnBackground();

  void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver prefetchImageProgressReceiver);

  void updateOtaPackageWithProgress(FileUpdateProgressReceiver otaProgressReceiver);

  void updateThemeWithProgress(FileUpdateProgressReceiver themeProgressReceiver);

  String getOTAVersion();

  String getThemeJsonString();

  String getImagePrefetchJsonString();

  LanravoReactNativeControllerImpl.Source getJsBundleSource();

  /**
   * The bundle the SDK loads now: the downloaded file when it is on disk and whole, else the
   * packaged one (an assets:// path).
   */
  String getJsBundlePath();

  LanravoReactNativeControllerImpl.Source getThemeSource();

  void updateVenmoClient(HomeActivity mainActivity, VenmoClient venmoClient);

  interface ReactEmitter {
    void emit(String eventName, Object data);
  }

  /**
   * One graph per controller; bindings marked LanravoReactNativeScope live exactly as long as this
   * component.
   */
  @LanravoReactNativeScope
  @Subcomponent(
      modules = {
          ControllerModule.class,
          AbstractModule.class
      }
  )
  interface Component {

    // Injection takes the concrete implementation type, not this interface, so callers must hold a
    // LanravoReactNativeControllerImpl.
    void inject(LanravoReactNativeControllerImpl controller);

    @Subcomponent.Builder
    interface Builder {
      /**
       * Both instances must be supplied before build(), since Dagger's generated builder throws
       * IllegalStateException when a non-nullable bound instance is missing.
       */
      @BindsInstance Builder controllerModule(ControllerModule controllerModule);
      @BindsInstance Builder lanravoReactNativeController(LanravoReactNativeController controller);
      Component build();
    }
  }

  @dagger.Module
  class ControllerModule {
    /**
     * Reads the bridge's manager field directly and returns null when no manager exists yet,
     * otherwise whatever context that manager currently holds.
     */
    @Provides ReactContext provideReactContext(final LanravoReactBridge reactBridge) {
      ReactInstanceManager manager = reactBridge.mReactInstanceManager;
      return manager == null ? null : manager.getCurrentReactContext();
    }
  }

  @dagger.Module
  abstract class AbstractModule {
    /**
     * Scoped, so every injection within one component receives the same ReactEmitterImpl, and a
     * new component gets a new one.
     */
    @Binds @LanravoReactNativeScope public abstract ReactEmitter bindReactEmitter(LanravoReactNativeControllerImpl.ReactEmitterImpl emitter);
  }

  /**
   * Runtime retention keeps the annotation readable by reflection; Dagger itself needs it only at
   * compile time.
   */
  @Scope
  @Documented
  @Retention(value= RetentionPolicy.RUNTIME)
  @interface LanravoReactNativeScope {}
}

/*
 * Connects the app's React Native host to two injected collaborators: the OTA package, for bundle,
 * theme and image-prefetch data and their updates, and the React bridge, for the instance manager,
 * root view and payment and billing hooks. It also sends events to JavaScript through an emitter.
 * inject must run before any other method, because it builds the controller component that fills
 * the @Inject fields, and those fields stay null until then. getReactInstanceManager resolves the
 * bundle path, gets the manager from the bridge while passing this controller, and then starts
 * bundle authentication at most once. When the React context is ready, breadcrumbs are flushed and
 * a RequestLaunchData event is sent to JavaScript.
 */
package com.lanravo.react;

import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.VenmoClient;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.LanravoNativeBreadcrumbs;

import javax.inject.Inject;
import javax.inject.Provider;

public class LanravoReactNativeControllerImpl implements LanravoReactNativeController {
    /**
     * Event name sent with no payload once the React context has been initialized.
     */
    private static final String REQUEST_LAUNCH_DATA = "RequestLaunchData";

    /**
     * Set by inject and used there to fill the fields below; a later inject call replaces it.
     */
    LanravoReactNativeController.Component mControllerComponent;

    /**
     * This and the next three fields are filled by mControllerComponent.inject(this), so calling
     * any delegating method before inject fails on a null field.
     */
    @Inject LanravoOTAPackage mPackage;
    @Inject LanravoReactBridge mReactBridge;
    @Inject LanravoReactNativeController.ReactEmitter mReactEmitter;
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * Guard for handleJsBundleFileAuthenticationOnce; volatile so a write on one thread is visible
     * to reads on others.
     */
    private volatile boolean mJsBundleAuthStarted = false;

    /**
     * Call {@link LanravoOTAPackage#handleJsBundleFileAuthentication()} at
     * most once, and only in the production environment.
     */
    private void handleJsBundleFileAuthenticationOnce() {
        if (mJsBundleAuthStarted) {
            return;
        }

        // The flag is set before the environment check, so a first call outside production also
        // uses up the single attempt, and authentication is not retried on later calls.
        mJsBundleAuthStarted = true;

        if (mLanravoPreferences.isProductionEnvironment()) {
            mPackage.handleJsBundleFileAuthentication();
        }
    }

    @Override
    public void emit(String eventName) {
        // The Object cast selects the emitter's emit(String, Object) overload with null params, so
        // JavaScript gets the event with no payload.
        mReactEmitter.emit(eventName, (Object) null);
    }

    @Override
    public String getImagePrefetchJsonString() {
        return mPackage.getImagePrefetchJsonString();
    }

    @Override
    public Source getJsBundleSource() {
        return mPackage.getJsBundleSource();
    }

    @Override
    public String getJsBundlePath() {
        return mPackage.getJsBundlePath();
    }

    @Override
    public String getOTAVersion() {
        return mPackage.getOTAVersion();
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        // The path is read from the package on each call instead of being cached here.
        final String jsBundlePath = mPackage.getJsBundlePath();

        final ReactInstanceManager reactInstanceManager =
                mReactBridge.getReactInstanceManager(jsBundlePath, this);

        // Authentication starts only after the bridge has returned the manager; repeated calls
        // return a manager each time, but the authentication step runs once per controller
        // instance.
        handleJsBundleFileAuthenticationOnce();

        return reactInstanceManager;
    }

    @Override
    public String getThemeJsonString() {
        return mPackage.getThemeJsonString();
    }

    @Override
    public Source getThemeSource() {
        return mPackage.getThemeSource();
    }

    @Override
    public void handleBraintreeDuringOnResume(HomeActivity activity,
                                              int requestCode,
                                              Intent data) {
        mReactBridge.handleBraintreeDuringOnResume(activity, requestCode, data);
    }

    @Override
    public boolean hasExistingReactRootView() {
        return mReactBridge.hasExistingReactRootView();
    }

    @Override
    public void onBillingPackageActivityResult(int requestCode,
                                               int resultCode,
                                               Intent data) {
        mReactBridge.onBillingPackageActivityResult(requestCode, resultCode,
                                                    data);
    }

    @Override
    public void onLaunchDataUpdated(String jsonArguments) {
        mPackage.onLaunchDataUpdated(jsonArguments);
    }

    @Override
    public void onReactContextInitialized(ReactContext reactContext) {
        // The breadcrumb is recorded before the flush, so the flush sends it to the new context
        // along with earlier ones.
        LanravoNativeBreadcrumbs.addBreadcrumb("Bridge: React context initialized", null);
        LanravoNativeBreadcrumbs.flushToReact(reactContext);

        // Sent after the flush, so JavaScript sees the breadcrumbs before it is asked for launch
        // data.
        emit(REQUEST_LAUNCH_DATA);
    }

    @Override
    public void releaseStaleAssets() {
        mPackage.releaseStaleAssets();
    }

    @Override
    public void setupReactRootView(Bundle savedInstanceState) {
        mReactBridge.setupReactRootView(savedInstanceState);
    }

    @Override
    public void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver
                                                            progressReceiver) {
        mPackage.updateImagePrefetchListWithProgress(progressReceiver);
    }

    @Override
    public void updateOtaAndThemeOnBackground() {
        mPackage.updateOtaAndThemeOnBackground();
    }

    @Override
    public void updateOtaPackageWithProgress(FileUpdateProgressReceiver
                                                     progressReceiver) {
        mPackage.updateOtaPackageWithProgress(progressReceiver);
    }

    @Override
    public void updateThemeWithProgress(FileUpdateProgressReceiver
                                                progressReceiver) {
        mPackage.updateThemeWithProgress(progressReceiver);
    }

    @Override
    public void updateVenmoClient(HomeActivity homeActivity,
                                  VenmoClient venmoClient) {
        mReactBridge.updateVenmoClient(homeActivity, venmoClient);
    }

    @Override
    public boolean useDeveloperSupport() {
        return mReactBridge.useDeveloperSupport();
    }

    @Override
    public void emit(String eventName, boolean params) {
        mReactEmitter.emit(eventName, params);
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent,
                       LanravoReactNativeController instance) {
        // A new ControllerModule for each inject call.
        final ControllerModule controllerModule = new ControllerModule();
        // The instance argument, not this, is bound as the controller inside the component, so the
        // two can differ if the caller passes another object.
        mControllerComponent = appComponent
                .lanravoReactNativeBuilder()
                .lanravoReactNativeController(instance)
                .controllerModule(controllerModule)
                .build();

        mControllerComponent.inject(this);
    }

    @Override
    public void emit(String eventName, String params) {
        mReactEmitter.emit(eventName, params);
    }

    @Override
    public void emit(String eventName, ReadableMap params) {
        mReactEmitter.emit(eventName, params);
    }

    /**
     * Origin reported by the package for the JS bundle and the theme; NONE is one of the values it
     * can return.
     */
    public enum Source {
        LOCAL,
        ASSETS,
        RAW,
        OTA,
        NONE
    }

    @LanravoReactNativeScope
    public static class ReactEmitterImpl implements ReactEmitter {
        /**
         * A Provider rather than a ReactContext, so the context is looked up on each emit and not
         * fixed when the emitter is built.
         */
        @Inject Provider<ReactContext> mReactContext;

        @Inject
        ReactEmitterImpl() {
        }

        @Override
        public void emit(String eventName, Object params) {
            final ReactContext reactContext = mReactContext.get();

            // With no context available yet, the event is dropped without an error.
            if (reactContext == null) {
                return;
            }

            // Any exception from looking up the JS module or emitting is printed and swallowed, so
            // emit never throws to its callers.
            try {
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

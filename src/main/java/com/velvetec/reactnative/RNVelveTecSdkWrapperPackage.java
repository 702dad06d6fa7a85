/*
 * Supplies React Native with one native module, built with the app's React context, and with no
 * view managers.
 */
package com.velvetec.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNVelveTecSdkWrapperModule with React Native; the wrapper has no views.
 */
public class RNVelveTecSdkWrapperPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module and returns it in an immutable one-element list.
        return Collections.<NativeModule>singletonList(new RNVelveTecSdkWrapperModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

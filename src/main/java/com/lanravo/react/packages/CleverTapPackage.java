/*
 * Exposes one native module to React Native: each createNativeModules call builds a new
 * CleverTapModule on the given context and returns it alone in an immutable list.
 */
package com.lanravo.react.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.CleverTapModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers CleverTapModule ("LanravoCleverTap") with React Native; it has no view managers.
 */
public class CleverTapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Not cached: a new React context yields a new module bound to it.
        return Collections.<NativeModule>singletonList(new CleverTapModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

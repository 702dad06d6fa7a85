/*
 * Registers a native module named SKZReactStoreManager that declares no bridge methods or
 * constants of its own.
 */
package com.lanravo.react.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SKZReactStoreManager extends ReactContextBaseJavaModule {

    public SKZReactStoreManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactStoreManager";
    }
}

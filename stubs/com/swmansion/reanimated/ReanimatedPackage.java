// Stand-in for com.swmansion.reanimated.ReanimatedPackage,
// the React Native package of react-native-reanimated, written for this build: the npm package's native code is
// not part of the SDK's build. It registers no native modules and no view managers. getReactInstanceManager says
// which instance the package belongs to; the SDK overrides it (react/LanravoReactBridge).
package com.swmansion.reanimated;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class ReanimatedPackage implements ReactPackage {

    public ReanimatedPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public ReactInstanceManager getReactInstanceManager(ReactApplicationContext reactContext) {
        if (reactContext.getApplicationContext() instanceof ReactApplication) {
            return ((ReactApplication) reactContext.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
        }
        return null;
    }
}

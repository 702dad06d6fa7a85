// Stand-in for com.datadog.reactnative.DdSdkReactNativePackage,
// the React Native package of @datadog/mobile-react-native, written for this build: the npm package's native code is not part of
// the SDK's build. It registers no native modules and no view managers, so the JS side finds none of them.
package com.datadog.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class DdSdkReactNativePackage implements ReactPackage {

    public DdSdkReactNativePackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

// Stand-in for com.reactnativecommunity.art.ARTPackage,
// the React Native package of @react-native-community/art, written for this build: the npm package's native code is not part of
// the SDK's build. It registers no native modules and no view managers, so the JS side finds none of them.
package com.reactnativecommunity.art;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class ARTPackage implements ReactPackage {

    public ARTPackage() {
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

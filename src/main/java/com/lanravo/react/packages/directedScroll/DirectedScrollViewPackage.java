package com.lanravo.react.packages.directedScroll;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The two-axis scroll view for JS: "DirectedScrollView" and the "DirectedScrollViewChild" it
 * moves along chosen axes only. No modules.
 */
public class DirectedScrollViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        managers.add(new DirectedScrollViewManager());
        managers.add(new DirectedScrollViewChildManager());
        return managers;
    }
}

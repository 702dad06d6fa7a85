/*
 * Builds, on each call, a new set of the SDK's main native modules and two view managers, all for
 * the React context passed in; unlike the single-module packages, it returns mutable ArrayLists.
 */
package com.lanravo.react.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.LanravoAPIManagerModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.modules.ReactUserManagerModule;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.react.modules.ReactViewAuthenticationModule;
import com.lanravo.react.modules.SKZReactStoreManager;
import com.lanravo.react.views.LabelViewManager;
import com.lanravo.react.views.SpotlightMaskedViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the SDK's own main modules and its two view managers. LanravoModule and
 * ReactVersusManagerModule inject themselves from the Dagger graph when constructed, so the
 * graph must exist before React asks for the modules.
 */
public class LanravoMainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module receives the same reactContext; the list order is the order in which they
        // are constructed.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LanravoModule(reactContext));
        modules.add(new LanravoAPIManagerModule(reactContext));
        modules.add(new ReactUserManagerModule(reactContext));
        modules.add(new ReactVersusManagerModule(reactContext));
        modules.add(new ReactViewAuthenticationModule(reactContext));
        modules.add(new SKZReactStoreManager(reactContext));
        // Its constructor reads no theme; the style tables load on the first getter or
        // getConstants call.
        modules.add(new ReactStyleManagerModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view managers take no context; new ones are made on every call.
        List<ViewManager> managers = new ArrayList<>();
        managers.add(new SpotlightMaskedViewManager());
        managers.add(new LabelViewManager());
        return managers;
    }
}

// Stand-in for com.idehub.Billing.InAppBillingBridgePackage,
// the React Native package of react-native-billing (Google Play in-app billing), written for this build: the
// package's code is not part of the SDK's build. It registers no native modules and no view managers, so the JS
// side can buy nothing: the stand-in answers unpaid, and a billing activity's result completes no purchase.
package com.idehub.Billing;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class InAppBillingBridgePackage implements ReactPackage {

    public InAppBillingBridgePackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /** The result of a billing activity; no purchase of the stand-in waits for one, so nothing becomes paid. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

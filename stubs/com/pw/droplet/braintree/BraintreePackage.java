// Stand-in for com.pw.droplet.braintree.BraintreePackage,
// the React Native package of a fork of react-native-braintree, written for this build: the fork's code is not
// served by any registry. It registers no native modules and no view managers, so the JS side can start no
// payment and getModuleInstance stays null (nothing is ever paid).
package com.pw.droplet.braintree;

import com.braintreepayments.api.VenmoClient;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class BraintreePackage implements ReactPackage {
    private final VenmoClient mVenmoClient;
    private Braintree mModuleInstance;

    public BraintreePackage(VenmoClient venmoClient) {
        mVenmoClient = venmoClient;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /** The payment module this package made, or null while it made none (the stand-in makes none). */
    public Braintree getModuleInstance() {
        return mModuleInstance;
    }
}

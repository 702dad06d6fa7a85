package com.lanravo.react.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.fragment.DebugMenuFragment;

public class LanravoDebug extends ReactContextBaseJavaModule
{

    public LanravoDebug(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LanravoDebug";
    }


    /**
     * Creates a new DebugMenuFragment only to read its debug text. The fragment is not added to
     * any activity here. Synchronous, as only such a method's value reaches JS.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getContraString() {
        DebugMenuFragment debugMenuFragment = new DebugMenuFragment();
        return debugMenuFragment.getDebugText();
    }
}

package com.lanravo.react.packages;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.ExtraDimensionsModule;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Registers ExtraDimensionsModule ("ExtraDimensions"). The activity given here is only a fallback
 * for measuring while React has no current activity, so it is held weakly.
 */
public class ExtraDimensionsPackage implements ReactPackage {

    private final WeakReference<Activity> mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new ExtraDimensionsModule(reactContext, mActivity.get()));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

package com.lanravo.react.modules;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen metrics JS cannot get from Dimensions: the real (physical) window size, the status bar
 * and the soft menu (navigation) bar. Every size is a Float in dp, read anew on each
 * getConstants call.
 */
@ReactModule(name = ExtraDimensionsModule.REACT_CLASS)
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "ExtraDimensions";

    public static final String REAL_WINDOW_HEIGHT = "REAL_WINDOW_HEIGHT";
    public static final String REAL_WINDOW_WIDTH = "REAL_WINDOW_WIDTH";
    public static final String STATUS_BAR_HEIGHT = "STATUS_BAR_HEIGHT";
    public static final String SOFT_MENU_BAR_HEIGHT = "SOFT_MENU_BAR_HEIGHT";
    public static final String SOFT_MENU_BAR_ENABLED = "SOFT_MENU_BAR_ENABLED";

    /**
     * Used only while React has no current activity.
     */
    private final WeakReference<Activity> mFallbackActivity;

    public ExtraDimensionsModule(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mFallbackActivity = new WeakReference<>(activity);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Context context = getWindowContext();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = metrics.density;

        // The real size includes the system bars; the usable size leaves out the navigation bar.
        final DisplayMetrics realMetrics = new DisplayMetrics();
        final DisplayMetrics usableMetrics = new DisplayMetrics();
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealMetrics(realMetrics);
        display.getMetrics(usableMetrics);

        final float statusBarHeight = getSystemDimension(context.getResources(), "status_bar_height");
        final float softMenuBarHeight = getSystemDimension(context.getResources(), "navigation_bar_height");
        // The soft menu bar is on screen when the usable area is shorter than the real one.
        final boolean softMenuBarEnabled = realMetrics.heightPixels - usableMetrics.heightPixels > 0
                || realMetrics.widthPixels - usableMetrics.widthPixels > 0;

        final Map<String, Object> constants = new HashMap<>();
        constants.put(REAL_WINDOW_HEIGHT, realMetrics.heightPixels / density);
        constants.put(REAL_WINDOW_WIDTH, realMetrics.widthPixels / density);
        constants.put(STATUS_BAR_HEIGHT, statusBarHeight / density);
        constants.put(SOFT_MENU_BAR_HEIGHT, softMenuBarEnabled ? softMenuBarHeight / density : 0F);
        constants.put(SOFT_MENU_BAR_ENABLED, softMenuBarEnabled);
        return constants;
    }

    /**
     * The current activity, else the one the package was built with, else the application
     * context.
     */
    private Context getWindowContext() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            activity = mFallbackActivity.get();
        }
        return activity != null ? activity : getReactApplicationContext();
    }

    /**
     * A framework dimension in pixels, or 0 when this Android build does not define it.
     */
    private static float getSystemDimension(Resources resources, String name) {
        final int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0F;
    }
}

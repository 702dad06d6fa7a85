package com.lanravo.activity.home;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.ContraUtils;

/**
 * Status bar handling for tall Galaxy S8-class screens in portrait (the controller calls it only
 * for models containing "SM-G95"). The status bar is hidden so the lobby uses the whole screen,
 * and hidden again whenever the system shows it.
 */
class SystemUiVisibilityHelper {
    private static final String TAG = "SystemUiVisibilityHelper";

    /**
     * How long a status bar pulled down by the user stays visible before it is hidden again.
     */
    private static final long RE_HIDE_DELAY_MS = 2000;

    private static final int HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private SystemUiVisibilityHelper() {
    }

    static void setInitialUiVisibility(HomeActivity activity, LanravoReactNativeController reactController) {
        // Read by the trophy tutorial, which adjusts its padding on these screens.
        HomeActivity.mIsGalaxyS8 = true;
        HomeActivity.mIsLandscape = false;

        final View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(HIDDEN_FLAGS);
        ContraUtils.log(TAG, "d", "Status bar hidden");
    }

    static void setupSystemUiVisibilityListener(final HomeActivity activity, final LanravoReactNativeController reactController) {
        final View decorView = activity.getWindow().getDecorView();
        final Handler handler = new Handler(Looper.getMainLooper());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only a status bar that became visible is hidden again; other changes are left.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                decorView.setSystemUiVisibility(HIDDEN_FLAGS);
                            }
                        }
                    }, RE_HIDE_DELAY_MS);
                }
            }
        });
    }
}

// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.DetectTouchUtils (code that AppLovin's SafeDK
// build plug-in adds), written for this build: only the member the tree calls. SafeDK watches touches on ad views
// for its own reports; this build has no such reporting, so the touch is left to the view untouched.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }
}

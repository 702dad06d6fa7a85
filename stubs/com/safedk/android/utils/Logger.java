// Stand-in for SafeDK's com.safedk.android.utils.Logger (code that AppLovin's SafeDK build plug-in adds),
// written for this build: only the member the tree calls. It writes the message to the debug log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}

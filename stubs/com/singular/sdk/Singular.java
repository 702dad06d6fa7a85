// Stand-in for com.singular.sdk.Singular (Singular's attribution SDK, served only from Singular's own repository),
// written for this build: only the members the SDK calls. It sends nothing to Singular: init starts a local
// session (a random id), events, the custom user id and global properties are written to the debug log.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Singular {
    private static final String TAG = "Singular";

    private static final Map<String, String> sGlobalProperties = new HashMap<>();
    private static String sSessionId;

    public static synchronized void init(Context context, SingularConfig config) {
        sGlobalProperties.putAll(config.globalProperties);
        sSessionId = UUID.randomUUID().toString();
        Log.d(TAG, "session " + sSessionId + " started, global properties " + sGlobalProperties);
    }

    /** The id of the session init started, or null before init. */
    public static synchronized String getSessionId() {
        return sSessionId;
    }

    public static void event(String name) {
        Log.d(TAG, "event " + name);
    }

    /** args: attribute names and values, alternating. */
    public static void event(String name, Object... args) {
        Log.d(TAG, "event " + name + " " + Arrays.toString(args));
    }

    public static synchronized void setCustomUserId(String customUserId) {
        Log.d(TAG, "custom user id " + customUserId);
    }

    public static synchronized void setGlobalProperty(String key, String value, boolean overrideExisting) {
        if (overrideExisting || !sGlobalProperties.containsKey(key)) {
            sGlobalProperties.put(key, value);
        }
    }
}

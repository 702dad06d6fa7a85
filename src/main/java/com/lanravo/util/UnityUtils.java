package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanravo.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Utility class for interfacing with Unity games
 */
public class UnityUtils {
    private static final String TAG = "UnityUtils";
    /**
     * Only non-emergency requests are throttled. The timestamp is static, so all callers share one
     * cooldown window.
     */
    private static final long MEMORY_RELEASE_COOLDOWN_MS = 2000; // minimum time between non-emergency requests
    /**
     * With a start value of 0, the first request is never throttled, because now minus 0 is far
     * above the cooldown.
     */
    private static long sLastMemoryReleaseRequest = 0;
    
    /**
     * Gets the current activity of the Unity game
     * @return Activity The current Unity activity, null if not available
     */
    public static Activity getUnityActivity() {
        // The player is found by reflection, so this code also loads in builds without Unity and
        // simply returns null there.
        Class<?> unityPlayer = getUnityClass();
        if (unityPlayer == null) {
            return null;
        }
        
        try {
            Field field = unityPlayer.getField("currentActivity");
            // currentActivity is a public static field, hence the null receiver.
            return (Activity) field.get(null);
        } catch (NoSuchFieldException e) {
			ContraUtils.log(TAG, "e", e, "Could not get current Unity Activity");
        } catch (IllegalAccessException e) {
            ContraUtils.log(TAG, "e", e, "Could not get current Unity Activity");
        }
        return null;
    }

	public static String getUnityActivityName(Context context) {

		// The same class name is returned whatever context is passed.
		return "com.lanravo.activity.UnityGameActivity";
	}

    /**
     * Gets the Unity player class reference
     * @return Class UnityPlayer class reference, null if not found
     */
    private static Class<?> getUnityClass() {
        try {
            // The lookup runs on every call, and null here is what marks a non-Unity build.
            return Class.forName("com.unity3d.player.UnityPlayer");
        } catch (ClassNotFoundException e) {
			ContraUtils.log(TAG, "e", e, "Could not find UnityPlayer");
            return null;
        }
    }
        
    /**
     * Checks if the specified intent can be called
     * @param context The app context
     * @param intent The intent to check
     * @return boolean True if the intent can be called
     */
    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones startActivity
        // would resolve this intent to.
        return list.size() > 0;
    }

    /**
     * Check if Unity activity is active and not being destroyed
     * @return boolean true if Unity is active, false otherwise
     */
    public static boolean isUnityActive() {
        Activity unityActivity = getUnityActivity();
        // A finishing or destroyed activity counts as inactive even while currentActivity still
        // points to it.
        return unityActivity != null && !unityActivity.isFinishing() && !unityActivity.isDestroyed();
    }
    
    /**
     * Check if this is a Unity game
     * @return boolean true if Unity, false otherwise
     */
    public static boolean isUnityGame() {
        return getUnityClass() != null;
    }

    /**
     * Sends a Unity message, ignoring any failure
     * @param context The app context
     * @param unityGameObject The Unity GameObject name
     * @param methodName The method name to call
     * @param methodValue The parameter value
     */
    private static void sendUnityMessageSilent(Context context, String unityGameObject, String methodName, String methodValue) {
        Class<?> unityPlayer = getUnityClass();
        if (unityPlayer == null) {
            return;
        }
        
        // The parameter types must match exactly three Strings, or getMethod throws
        // NoSuchMethodException.
        Class<?>[] unityPlayerSendMessageArgs = new Class<?>[]{String.class, String.class, String.class};
        try {
            Method unityPlayerSendMessage = unityPlayer.getMethod("UnitySendMessage", unityPlayerSendMessageArgs);
            // The call uses a null receiver because UnitySendMessage is static. Every failure is
            // swallowed, so callers cannot tell whether the message was delivered.
            unityPlayerSendMessage.invoke(null, unityGameObject, methodName, methodValue);
        } catch (Exception e) {
            // Silent failure for memory management messages - don't spam logs
        }
    }
    
    /**
     * Helper method to send Unity messages with consistent error handling
     * @param context The app context
     * @param unityGameObject The Unity GameObject name
     * @param methodName The method name to call
     * @param methodValue The parameter value
     */
    public static void sendUnityMessage(Context context, String unityGameObject, String methodName, String methodValue) {
        Class<?> unityPlayer = getUnityClass();
        ContraUtils.log(TAG, "i", "Try to call getUnityClass");
        if (unityPlayer == null) {
        	ContraUtils.log(TAG, "i", "Unity class was null");
            return;
        }

        Class<?>[] unityPlayerSendMessageArgs = new Class<?>[]{String.class, String.class, String.class};
        Method unityPlayerSendMessage;
        try {
        	ContraUtils.log(TAG, "i", "Try to get unity method for UnitySendMessage");
            unityPlayerSendMessage = unityPlayer.getMethod("UnitySendMessage", unityPlayerSendMessageArgs);
        } catch (NoSuchMethodException e1) {
			// The failure text is a string resource, so context must be non-null whenever the
			// method lookup or the invoke fails.
			ContraUtils.log(TAG, "e", e1, context.getString(R.string.skz_vs_fail_join_match));
            return;
        }

        try {
        	ContraUtils.log(TAG, "i", "Try to get Invoke method for UnitySendMessage");
            unityPlayerSendMessage.invoke(null, unityGameObject, methodName, methodValue);
        } catch (IllegalAccessException e) {
			ContraUtils.log(TAG, "e", e, context.getString(R.string.skz_vs_fail_join_match));
        } catch (InvocationTargetException e) {
			ContraUtils.log(TAG, "e", e, context.getString(R.string.skz_vs_fail_join_match));
        }
    }

    /**
     * Request Unity to reduce memory usage by unloading unused assets and garbage collecting
     * @param context The Android context
     * @param emergency If true, bypasses the cooldown period for emergency situations
     * @return boolean true if request was sent, false if throttled or Unity not available
     */
    public static boolean requestMemoryRelease(Context context, boolean emergency) {
        // Throttle requests to avoid spamming Unity
        long now = System.currentTimeMillis();
        // Emergency requests skip this check. Example: last request at 10000 ms and now at 11500
        // ms gives 1500 < 2000, so the request is skipped.
        if (!emergency && (now - sLastMemoryReleaseRequest) < MEMORY_RELEASE_COOLDOWN_MS) {
			ContraUtils.log(TAG, "d", "Memory release request skipped - cooldown active");
            return false;
        }
        
        if (emergency) {
			ContraUtils.log(TAG, "i", "Memory release request - EMERGENCY (cooldown bypassed)");
        }
        
        Class<?> unityPlayer = getUnityClass();
        if (unityPlayer == null) {
			ContraUtils.log(TAG, "d", "Unity class not available - cannot request memory release");
            return false;
        }
        
        Activity unityActivity = getUnityActivity();
        if (unityActivity == null || unityActivity.isFinishing() || unityActivity.isDestroyed()) {
			ContraUtils.log(TAG, "d", "Unity activity not available - cannot request memory release");
            return false;
        }
        
        // Additional safety check for critical Unity states
        if (!isUnitySafeForMemoryRelease(unityActivity)) {
			ContraUtils.log(TAG, "w", "Unity not in safe state for memory release - skipping");
            return false;
        }
        
		ContraUtils.log(TAG, "i", "=== REQUESTING UNITY MEMORY RELEASE (CONSERVATIVE) ===");
        
        // The timestamp is set only after every availability check passes, so rejected requests
        // never start a cooldown. Sends that fail inside still count toward it.
        sLastMemoryReleaseRequest = now;
        
        try {
        	// Both messages go to a GameObject named "MemoryManager" with an empty argument. Their
        	// failures are silent, so a true return means the request was attempted, not that
        	// Unity acted on it.
        	sendUnityMessageSilent(context, "MemoryManager", "UnloadUnusedAssets", "");
        	sendUnityMessageSilent(context, "MemoryManager", "CollectGarbage", "");
            
                triggerUnityLowMemory(unityPlayer);
			ContraUtils.log(TAG, "i", "Unity memory release request sent (conservative mode)");
            return true;
        } catch (Exception e) {
			ContraUtils.log(TAG, "w", "Error requesting Unity memory release: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Triggers Unity's lowMemory method if a Unity activity is present
     * @param unityPlayer The Unity player class
     */
    private static void triggerUnityLowMemory(Class<?> unityPlayer) {
        try {
            // currentActivity is read again here instead of reusing the caller's activity, so
            // lowMemory is skipped if the field has been cleared in between.
            Field uplayerField = unityPlayer.getField("currentActivity");
            Object currentActivity = uplayerField.get(null);
            if (currentActivity != null) {
                Method lowMemory = unityPlayer.getMethod("lowMemory");
                lowMemory.invoke(null);
				ContraUtils.log(TAG, "d", "Unity lowMemory() triggered");
            }
        } catch (NoSuchMethodException e) {
			// A missing lowMemory method is logged on its own line; every other failure is logged
			// with its message and ignored.
			ContraUtils.log(TAG, "d", "Unity lowMemory() method not available");
        } catch (Exception e) {
			ContraUtils.log(TAG, "d", "Could not trigger Unity lowMemory: " + e.getMessage());
        }
    }
    
    /**
     * Checks if Unity is in a safe state for memory release operations
     * @param unityActivity The Unity activity
     * @return boolean true if safe for memory operations
     */
    private static boolean isUnitySafeForMemoryRelease(Activity unityActivity) {
        if (unityActivity == null) {
            return false;
        }
        
        try {
            return !unityActivity.isFinishing() && !unityActivity.isDestroyed();
        } catch (Exception e) {
            // Any exception indicates Unity is not in a safe state
			ContraUtils.log(TAG, "d", "Error checking Unity safety: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Requests a memory release without bypassing the cooldown
     * @param context The Android context
     * @return boolean true if request was sent, false if throttled or Unity not available
     */
    public static boolean requestMemoryRelease(Context context) {
        // This overload always respects the cooldown.
        return requestMemoryRelease(context, false);
    }

}

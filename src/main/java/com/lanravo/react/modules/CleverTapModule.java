package com.lanravo.react.modules;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.tracking.CleverTapManager;
import com.lanravo.util.ReadableMapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CleverTap Module for React Native
 * 
 * This module provides CleverTap analytics integration for your React Native app.
 * It handles user profiling, event tracking, inbox messages, in-app notifications
 * and push notification permissions.
 */
public class CleverTapModule extends ReactContextBaseJavaModule {
    /**
     * Log tag shared by every message from this module, including the static emitter.
     */
    private static final String TAG = "CleverTapModule";

    private final ReactApplicationContext reactContext;

    public CleverTapModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    /**
     * Emit in-app banner events to JavaScript
     * 
     * @param reactContext React Native context
     * @param notificationType Type of the in-app event
     * @param inAppData Map containing in-app notification data
     */
    public static void emitInAppBannerEvent(
        ReactApplicationContext reactContext,
        String notificationType,
        Map<String, String> inAppData
    ) {
        // Any failure while building or emitting the event is logged and swallowed, so callers
        // never see an exception.
        try {
            WritableMap params = Arguments.createMap();
            // The "type" key is written first, so an inAppData entry also keyed "type" replaces
            // notificationType in the emitted map.
            params.putString("type", notificationType);
            
            // Add in-app data to params
            if (inAppData != null) {
                for (Map.Entry<String, String> entry : inAppData.entrySet()) {
                    params.putString(entry.getKey(), entry.getValue());
                }
            }
            
            // JavaScript listeners must subscribe to exactly "CleverTapInAppBannerAction" to
            // receive this event.
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("CleverTapInAppBannerAction", params);
            
            Log.d(TAG, "Emitted CleverTapInAppBannerAction event: " + notificationType);
        } catch (Exception e) {
            Log.e(TAG, "Error emitting in-app banner event", e);
        }
    }

    @Override
    public String getName() {
        // JavaScript looks this module up as "LanravoCleverTap", not by the class name.
        return "LanravoCleverTap";
    }

    /**
     * Initialize user inbox
     */
    @ReactMethod
    public void initializeInbox() {
        // Failure is only logged; JavaScript gets no result or error back.
        try {
            CleverTapManager.initializeInbox();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing inbox", e);
        }
    }

    // ========== INBOX ACTIONS ==========

    /**
     * Get the unread inbox messages count
     */
    @ReactMethod
    public void getInboxMessageUnreadCount(Promise promise) {
        try {
            int count = CleverTapManager.getInboxMessageUnreadCount();
            // The int count reaches JavaScript as a number.
            promise.resolve(count);
        } catch (Exception e) {
            Log.e(TAG, "Error getting unread inbox message count", e);
            // Every promise-based method here rejects with the same code, "CLEVERTAP_ERROR", so
            // JavaScript tells them apart only by message.
            promise.reject("CLEVERTAP_ERROR", "Failed to get unread inbox message count", e);
        }
    }

    /**
     * Get the inbox messages count
     */
    @ReactMethod
    public void getInboxMessageCount(Promise promise) {
        try {
            int count = CleverTapManager.getInboxMessageCount();
            promise.resolve(count);
        } catch (Exception e) {
            Log.e(TAG, "Error getting inbox message count", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get inbox message count", e);
        }
    }

    /**
     * Mark a message as read
     */
    @ReactMethod
    public void markReadInboxMessage(String messageId) {
        // Fire-and-forget: no promise, so a failure shows up only in the log.
        try {
            Log.d(TAG, "React Native called markReadInboxMessage: " + messageId);
            CleverTapManager.markReadInboxMessage(messageId);
        } catch (Exception e) {
            Log.e(TAG, "Error marking inbox message as read: " + messageId, e);
        }
    }

    /**
     * Delete a message
     */
    @ReactMethod
    public void deleteInboxMessage(String messageId) {
        try {
            Log.d(TAG, "React Native called deleteInboxMessage: " + messageId);
            CleverTapManager.deleteInboxMessage(messageId);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting inbox message: " + messageId, e);
        }
    }

    /**
     * A user viewed a specific Notification.
     */
    @ReactMethod
    public void pushInboxNotificationViewedEvent(String messageId) {
        try {
            Log.d(TAG, "React Native called pushInboxNotificationViewedEvent: " + messageId);
            CleverTapManager.pushInboxNotificationViewedEvent(messageId);
        } catch (Exception e) {
            Log.e(TAG, "Error pushing inbox notification viewed event: " + messageId, e);
        }
    }

    /**
     * A user taps on a specific Notification.
     */
    @ReactMethod
    public void pushInboxNotificationClickedEvent(String messageId) {
        try {
            Log.d(TAG, "React Native called pushInboxNotificationClickedEvent: " + messageId);
            CleverTapManager.pushInboxNotificationClickedEvent(messageId);
        } catch (Exception e) {
            Log.e(TAG, "Error pushing inbox notification clicked event: " + messageId, e);
        }
    }

    // ========== USER PROFILE ACTIONS ==========

    /**
     * Set user profile properties
     * @param profile Map of user properties (name, email, phone, etc.)
     */
    @ReactMethod
    public void profileSet(ReadableMap profile) {
      // This method has no catch, so a null profile or an exception from profileSet propagates out
      // of the bridge call.
      Log.d(TAG, String.format("React Native called profileSet with profile: %s", profile));
      CleverTapManager.profileSet(profile.toHashMap());
      Log.d(TAG, String.format("Profile set successfully with profile: %s", profile));
    }


    /**
     * Identify user
     * @param userData Map of user data (name, email, etc.)
     */
    @ReactMethod
    public void identifyUser(ReadableMap userData) {
        try {
            // A null userData throws here and is caught below, so the login call is skipped
            // without notifying JavaScript.
            CleverTapManager.onUserLogin(userData.toHashMap());
        } catch (Exception e) {
            Log.e(TAG, "Error identifying user", e);
        }
    }



    /**
     * Set values for a profile key where the key involves an array of strings
     * @param key The profile property key
     * @param values Array of string values
     */
    @ReactMethod
    public void setMultiValuesForKey(String key, ReadableArray values) {
        try {
            Log.d(TAG, "React Native called setMultiValuesForKey: " + key);
            // Errors from converting the array are caught by the same handler, so nothing is sent
            // for this key when conversion fails.
            ArrayList<String> valuesList = ReadableMapUtils.convertReadableArrayToStringList(values);
            CleverTapManager.setMultiValuesForKey(key, valuesList);
        } catch (Exception e) {
            Log.e(TAG, "Error setting multi-values for key: " + key, e);
        }
    }

    /**
     * Remove value for key
     * @param key The profile property key to remove
     */
    @ReactMethod
    public void removeValueForKey(String key) {
        try {
            Log.d(TAG, "React Native called removeValueForKey: " + key);
            CleverTapManager.removeValueForKey(key);
        } catch (Exception e) {
            Log.e(TAG, "Error removing value for key: " + key, e);
        }
    }

    

    // ========== ANALYTICS ACTIONS ==========

    /**
     * Get CleverTap user ID
     * Resolves with the CleverTap ID
     */
    @ReactMethod
    public void getCleverTapId(Promise promise) {
        try {
            String cleverTapId = CleverTapManager.getCleverTapId();
            promise.resolve(cleverTapId);
        } catch (Exception e) {
            Log.e(TAG, "Error getting CleverTap ID", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get CleverTap ID", e);
        }
    }

    /**
     * Add a single value to a multi-value profile property
     * @param key The profile property key
     * @param value The value to add
     */
    @ReactMethod
    public void addMultiValueForKey(String key, String value) {
        try {
            Log.d(TAG, "React Native called addMultiValueForKey: " + key + " += " + value);
            CleverTapManager.addMultiValueForKey(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error adding multi-value for key: " + key, e);
        }
    }

    @ReactMethod
    public void addMultiValuesForKey(String key, ReadableArray value) {
        try {
            Log.d(TAG, "React Native called addMultiValuesForKey: " + key);
            ArrayList<String> valuesList = ReadableMapUtils.convertReadableArrayToStringList(value);
            CleverTapManager.addMultiValuesForKey(key, valuesList);
        } catch (Exception e) {
            Log.e(TAG, "Error adding multi-values for key: " + key, e);
        }
    }

    /**
     * Remove a single value from a multi-value profile property
     * @param key The profile property key
     * @param value The value to remove
     */
    @ReactMethod
    public void removeMultiValueForKey(String key, String value) {
        try {
            Log.d(TAG, "React Native called removeMultiValueForKey: " + key + " -= " + value);
            CleverTapManager.removeMultiValueForKey(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error removing multi-value for key: " + key, e);
        }
    }

    @ReactMethod
    public void removeMultiValuesForKey(String key, ReadableArray value) {
        try {
            Log.d(TAG, "React Native called removeMultiValuesForKey: " + key);
            ArrayList<String> valuesList = ReadableMapUtils.convertReadableArrayToStringList(value);
            CleverTapManager.removeMultiValuesForKey(key, valuesList);
        } catch (Exception e) {
            Log.e(TAG, "Error removing multi-values for key: " + key, e);
        }
    }

    /**
     * Increment a numeric profile property
     * @param key The property key
     * @param value The value to increment by
     */
    @ReactMethod
    public void incrementValue(String key, double value) {
        try {
            Log.d(TAG, "React Native called incrementValue: " + key + " by " + value);
            CleverTapManager.incrementValue(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error incrementing value for key: " + key, e);
        }
    }

    /**
     * Decrement a numeric profile property
     * @param key The property key
     * @param value The value to decrement by
     */
    @ReactMethod
    public void decrementValue(String key, double value) {
        try {
            Log.d(TAG, "React Native called decrementValue: " + key + " by " + value);
            CleverTapManager.decrementValue(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error decrementing value for key: " + key, e);
        }
    }

    /**
     * Get CleverTap user's previous visit time
     * Resolves with the last visit time
     */
    @ReactMethod
    public void getPreviousVisitTime(Promise promise) {
        try {
            // Resolved as the String returned, with no parsing or formatting here.
            String lastVisit = String.valueOf(CleverTapManager.getPreviousVisitTime());
            promise.resolve(lastVisit);
        } catch (Exception e) {
            Log.e(TAG, "Error getting previous visit time", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get previous visit time", e);
        }
    }

    /**
     * Get CleverTap user's elapsed time
     * Resolves with the time elapsed
     */
    @ReactMethod
    public void getTimeElapsed(Promise promise) {
        try {
            String firstVisit = String.valueOf(CleverTapManager.getTimeElapsed());
            promise.resolve(firstVisit);
        } catch (Exception e) {
            Log.e(TAG, "Error getting time elapsed", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get time elapsed", e);
        }
    }

    /**
     * Get CleverTap user's total visit count
     * Resolves with the total visit count
     */
    @ReactMethod
    public void getTotalVisits(Promise promise) {
        try {
            // The visit count is resolved as a String, not a number.
            String totalSessions = String.valueOf(CleverTapManager.getTotalVisits());
            promise.resolve(totalSessions);
        } catch (Exception e) {
            Log.e(TAG, "Error getting total visits", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get total visits", e);
        }
    }

  

    // ========== PUSH NOTIFICATION ACTIONS ==========

    /**
     * Check if push permission is granted
     * Resolves with whether push permission is granted
     */
    @ReactMethod
    public void isPushPermissionGranted(Promise promise) {
        try {
            boolean isPushPermissionGranted = CleverTapManager.isPushPermissionGranted();
            promise.resolve(isPushPermissionGranted);
        } catch (Exception e) {
            Log.e(TAG, "Error checking push permission", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to check push permission", e);
        }
    }

    /**
     * Push CleverTap error event
     * @param error Error message
     * @param errorCode Error code
     */
    @ReactMethod
    public void pushError(String error, int errorCode) {
        try {
            // The error text and code are logged before they are forwarded.
            Log.d(TAG, "React Native called pushError: " + error + " (code: " + errorCode + ")");
            CleverTapManager.pushError(error, errorCode);
        } catch (Exception e) {
            Log.e(TAG, "Error pushing error event", e);
        }
    }

    /**
     * Get CleverTap UTM details
     * Resolves with the UTM parameters, or null if none
     */
    @ReactMethod
    public void getUTMDetails(Promise promise) {
        try {
            Map<String, Object> cleverTapUTMs = CleverTapManager.getUTMDetails();
            // No UTM data resolves null rather than an empty map, so JavaScript must check for
            // null.
            if (cleverTapUTMs != null) {
                WritableMap utmDetails = Arguments.createMap();
                for (Map.Entry<String, Object> entry : cleverTapUTMs.entrySet()) {
                    // Entries with null values are left out entirely instead of being sent as
                    // null.
                    if (entry.getValue() != null) {
                        // Every value is stringified, so a numeric UTM value reaches JavaScript as
                        // a string.
                        utmDetails.putString(entry.getKey(), entry.getValue().toString());
                    }
                }
                promise.resolve(utmDetails);
            } else {
                promise.resolve(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting UTM details", e);
            promise.reject("CLEVERTAP_ERROR", "Failed to get UTM details", e);
        }
    }

    /**
     * Record CleverTap event
     * @param eventName Name of the event
     * @param eventData Map of event properties
     */
    @ReactMethod
    public void recordEvent(String eventName, ReadableMap eventData) {
        try {
            // Events need a current Activity; without one the event is dropped, with only a
            // warning logged.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                Log.w(TAG, "No activity available for event: " + eventName);
                return;
            }
            
            // A null eventData becomes an empty map, so sendEvent always receives a non-null map.
            HashMap<String, Object> eventDataMap = new HashMap<>();
            if (eventData != null) {
                eventDataMap = eventData.toHashMap();
            }
            
            Log.d(TAG, "Recording event: " + eventName);
            CleverTapManager.sendEvent(eventName, eventDataMap, currentActivity);
        } catch (Exception e) {
            Log.e(TAG, "Error recording event: " + eventName, e);
        }
    }

    @ReactMethod
    public void clearInAppResources() {
        CleverTapManager.clearInAppResources();
    }

    @ReactMethod
    public void resumeAndFetchInApps() {
        CleverTapManager.resumeAndFetchInApps();
    }

    @ReactMethod
    public void resumeInAppNotifications() {
        CleverTapManager.resumeInAppNotifications();
    }

    @ReactMethod
    public void discardInAppNotifications() {
        try {
            CleverTapManager.discardInAppNotifications();
        } catch (Exception e) {
            Log.e(TAG, "Error discarding in-app notifications", e);
        }
    }

    @ReactMethod
    public void suspendInAppNotifications() {
        CleverTapManager.suspendInAppNotifications();
    }

    /**
     * Triggers the next in-app banner notification to show.
     * 
     * This method:
     * 1. Clears current resources
     * 2. After a short delay, resumes and fetches in-app notifications
     */
    @ReactMethod
    public void triggerNextInAppBanner() {
        // Clearing must come before the delayed fetch; the method returns as soon as the resume is
        // posted.
        CleverTapManager.clearInAppResources();
        // Resume on the main thread after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CleverTapManager.resumeAndFetchInApps();
            }
        }, 500); // 500ms delay
    }

}

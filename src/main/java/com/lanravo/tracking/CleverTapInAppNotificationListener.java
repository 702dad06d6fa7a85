package com.lanravo.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.react.modules.CleverTapModule;
import com.lanravo.util.ContraUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * CleverTap InApp Notification Listener
 * Handles in-app banner button clicks and forwards events to React Native
 */
public class CleverTapInAppNotificationListener implements InAppNotificationButtonListener {

    private static final String TAG = "CleverTapInAppListener";
    private final ReactApplicationContext reactContext;
    private final Context context;

    public CleverTapInAppNotificationListener(Context context) {
        this.context = context;
        // Stays null when the context is not a ReactApplicationContext. The React Native event is
        // then skipped.
        this.reactContext = context instanceof ReactApplicationContext ? 
                           (ReactApplicationContext) context : null;
        
        // Log that the listener was created
        ContraUtils.log(TAG, "d", "=== CleverTap InApp Button Listener CREATED ===");
        
        // Log the click-related methods available
        Method[] methods = this.getClass().getMethods();
        ContraUtils.log(TAG, "d", "=== Listener Methods Available ===");
        // getMethods lists public methods, including inherited ones. The loop only logs and has no
        // other effect.
        for (Method method : methods) {
            if (method.getName().toLowerCase().contains("click") || 
                method.getName().toLowerCase().contains("inapp") ||
                method.getName().toLowerCase().contains("button")) {
                ContraUtils.log(TAG, "d", "Method: " + method.getName() + " - " + method);
            }
        }
        ContraUtils.log(TAG, "d", "=== End Listener Methods ===");
    }

    // Alternative entry points that delegate to onInAppButtonClick
    public void onButtonClick(HashMap<String, String> data) {
        ContraUtils.log(TAG, "d", "=== CleverTap onButtonClick CALLED ===");
        ContraUtils.log(TAG, "d", "onButtonClick data: " + data);
        onInAppButtonClick(data); // Delegate to main method
    }

    public void onClick(HashMap<String, String> data) {
        ContraUtils.log(TAG, "d", "=== CleverTap onClick CALLED ===");
        ContraUtils.log(TAG, "d", "onClick data: " + data);
        onInAppButtonClick(data); // Delegate to main method
    }

    public void onInAppClick(HashMap<String, String> data) {
        ContraUtils.log(TAG, "d", "=== CleverTap onInAppClick CALLED ===");
        ContraUtils.log(TAG, "d", "onInAppClick data: " + data);
        onInAppButtonClick(data); // Delegate to main method
    }

    /**
     * Called when a button in an in-app notification is clicked
     * @param inAppNotificationActionData HashMap containing action data
     */
    @Override
    public void onInAppButtonClick(HashMap<String, String> inAppNotificationActionData) {
        // Log callback reception
        ContraUtils.log(TAG, "d", "=== CleverTap In-App BUTTON CLICKED ===");
        ContraUtils.log(TAG, "d", "Button click data: " + inAppNotificationActionData);
        
        // A null map throws on the first get and lands in the outer catch, so nothing is tracked
        // or emitted.
        try {
            // Try to find deeplink in various possible keys
            String deeplink = inAppNotificationActionData.get("wzrk_dl");
            if (deeplink == null) {
                deeplink = inAppNotificationActionData.get("deeplink");
                if (deeplink == null) {
                    deeplink = inAppNotificationActionData.get("url");
                }
            }
            
            if (deeplink != null && !deeplink.isEmpty()) {
                ContraUtils.log(TAG, "d", "Processing deeplink from in-app banner: " + deeplink);
                
                // Process deeplink asynchronously on the main thread
                final HashMap<String, String> finalData = new HashMap<>(inAppNotificationActionData);
                final String finalDeeplink = deeplink;
                
                // Posted rather than run inline, so tracking, the React event and the in-app reset
                // below all happen before the activity launches.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContraUtils.log(TAG, "d", "Async processing deeplink: " + finalDeeplink);
                            
                            Intent intent = new Intent(context, DeepLinkDispatcherActivity.class);
                            intent.setData(Uri.parse(finalDeeplink));
                            // NEW_TASK is required to start an activity from a non-Activity
                            // context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            // Add all the data from in-app notification
                            Bundle extras = new Bundle();
                            for (String key : finalData.keySet()) {
                                extras.putString(key, finalData.get(key));
                            }
                            
                            // Mark this as coming from CleverTap in-app banner
                            extras.putString("source", "clevertap_inapp_banner_async");
                            // "source" is written after the copied data, so it replaces any
                            // "source" key from the notification.
                            intent.putExtras(extras);
                            
                            // Start activity on main thread
                            context.startActivity(intent);
                            
                            ContraUtils.log(TAG, "d", "Async launched DeepLinkDispatcherActivity with deeplink: " + finalDeeplink);
                            
                        } catch (Exception e) {
                            ContraUtils.log(TAG, "e", e, "Error in async deeplink handling");
                        }
                    }
                });
            } else {
                ContraUtils.log(TAG, "w", "No deeplink found in in-app banner action data");
            }
            
            // Create final reference to map for use in inner class
            final HashMap<String, String> finalData = inAppNotificationActionData;
            
            // Track the click event
            CleverTapManager.sendEvent("InApp_ButtonClick", new HashMap<String, Object>() {{
                putAll(finalData);
                // Added after putAll, so it replaces any "timestamp" key in the data.
                put("timestamp", System.currentTimeMillis());
            }}, context);
            
            // Emit an event to React Native for in-app banner interaction. CleverTapManager builds
            // this listener with a plain context, so the React context running now is used.
            ReactContext current = reactContext != null ? reactContext : LanravoApplicationDelegate.isInitialized()
                    ? LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext() : null;
            if (current instanceof ReactApplicationContext) {
                CleverTapModule.emitInAppBannerEvent((ReactApplicationContext) current, "button_click", inAppNotificationActionData);
            }
            
            // Clear in-app resources, then trigger new in-apps
            CleverTapManager.clearInAppResources();
            
            // Resume and fetch in-apps after a delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CleverTapManager.resumeAndFetchInApps();
                }
            }, 1000); // 1 second delay
            
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error handling in-app banner button click");
        }
    }
}

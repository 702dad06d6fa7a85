package com.lanravo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

/**
 * Dedicated activity for handling deep link intents from CleverTap and other sources.
 * 
 * Key behaviors:
 * - Tracks CleverTap notification clicks
 * - Passes deeplink data to React Native for client-side routing
 */
public class DeepLinkDispatcherActivity extends LoadingActivity {

    private static final String TAG = "DeepLinkDispatcherActivity";

    /**
     * Only set by inject(); the null checks below make tracking and routing skip instead of
     * crashing until injection has run.
     */
    @Inject
    DeepLinkUtil mDeepLinkUtil;

    /**
     * Stored pending deep link intent to handle after React Native is ready.
     */
    private Intent pendingDeepLinkIntent;

    @DeepLinkDispatcherActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        void inject(DeepLinkDispatcherActivity deepLinkDispatcherActivity);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder deepLinkActivity(DeepLinkDispatcherActivity deepLinkDispatcherActivity);

            Builder activityModule(ActivityModule activityModule);

            Component build();
        }
    }

    @dagger.Module
    public static class ActivityModule {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Store the deep link intent before calling super.onCreate()
        pendingDeepLinkIntent = getIntent();
        
        super.onCreate(savedInstanceState);

        // Don't process deeplinks if a match is in progress
        if (Lanravo.isMatchInProgress()) {
            // Cleared so the dropped link is never retried; the activity closes without tracking
            // the click.
            pendingDeepLinkIntent = null;
            finish();
            return;
        }

        // Track CleverTap notification click immediately if CleverTap is available
        if (pendingDeepLinkIntent != null && 
            mDeepLinkUtil != null &&
            mDeepLinkUtil.isCleverTapNotification(pendingDeepLinkIntent)) {
            Bundle extras = pendingDeepLinkIntent.getExtras();
            // A missing bundle counts as not yet tracked.
            boolean alreadyTracked = extras != null && extras.getBoolean("clevertap_notification_tracked", false);
            
            // False means CleverTap or the extras were unavailable; an already tracked click
            // returns true, so it is not stored for retry.
            if (!alreadyTracked) {
                // Try to track immediately - if CleverTap is already initialized, this will work
                if (!trackCleverTapNotificationClickImmediate(pendingDeepLinkIntent)) {
                    // Keep the notification so tracking can be retried later
                    pendingNotificationIntent = pendingDeepLinkIntent;
                    // Only the extras are copied; with no extras the intent is still kept, but
                    // pendingNotificationExtras keeps its earlier value.
                    if (pendingDeepLinkIntent.getExtras() != null) {
                        pendingNotificationExtras = new Bundle(pendingDeepLinkIntent.getExtras());
                    }
                }
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs before the match check, so getIntent() returns this intent even when it
        // is dropped below.
        setIntent(intent);
        
        // Don't process deeplinks if a match is in progress
        if (Lanravo.isMatchInProgress()) {
            return;
        }

        // Track CleverTap notification click if CleverTap is available
        if (mDeepLinkUtil != null &&
            mDeepLinkUtil.isCleverTapNotification(intent)) {
            Bundle extras = intent.getExtras();
            boolean alreadyTracked = extras != null && extras.getBoolean("clevertap_notification_tracked", false);
            if (!alreadyTracked) {
                // The method marks the intent itself, so the flag check inside handleDeepLink sees
                // it and the click is pushed only once.
                trackCleverTapNotificationClickImmediate(intent);
            }
        }
        
        // Don't process if React Native is not ready yet
        if (mDeepLinkUtil != null && isReactNativeReady()) {
            // Only reached with a non-null mDeepLinkUtil, which handleDeepLink relies on when it
            // extracts the data.
            handleDeepLink(intent);
        } else {
            // React Native not ready yet - LanravoControlCenter will handle it when RN becomes ready
            ContraUtils.log(TAG, "d", "Deeplink received but React Native not ready, will be handled by LanravoControlCenter");
        }
    }

    /**
     * Checks if React Native is initialized and ready to handle deeplinks.
     */
    private boolean isReactNativeReady() {
        // Any exception from the controller chain counts as not ready instead of propagating.
        try {
            if (mLanravoReactNativeController != null && 
                mLanravoReactNativeController.getReactInstanceManager() != null &&
                mLanravoReactNativeController.getReactInstanceManager().getCurrentReactContext() != null) {
                return true;
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Error checking React Native status: " + e.getMessage());
        }
        return false;
    }

    /**
     * Handles the deep link by passing its data to React Native and launching Lanravo.
     * 
     * @param intent The intent containing deep link data
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        // Don't process deeplinks if a match is in progress
        if (Lanravo.isMatchInProgress()) {
            return;
        }

        ContraUtils.log(TAG, "d", "Handling deep link intent: " + intent.toString());

        // Track CleverTap click early, before any processing that might fail
        if (mDeepLinkUtil != null && mDeepLinkUtil.isCleverTapNotification(intent)) {
            Bundle extras = intent.getExtras();
            if (extras == null || !extras.getBoolean("clevertap_notification_tracked", false)) {
                trackCleverTapNotificationClickImmediate(intent);
            }
        }

        // Check if React Native is ready before processing
        if (!isReactNativeReady()) {
            ContraUtils.log(TAG, "w", "React Native not ready in handleDeepLink, deeplink will be handled by LanravoControlCenter");
            return;
        }

        // Extract deep link data from intent for passing to React Native
        Bundle deepLinkData = mDeepLinkUtil.extractDeepLinkData(intent);

        // Convert Bundle to WritableMap for React Native event
        com.facebook.react.bridge.WritableMap params = com.facebook.react.bridge.Arguments.createMap();
        // Only String values are forwarded; numbers, booleans and nested bundles are dropped. For
        // example, {campaign="a", id=7} reaches React Native as {campaign="a"}.
        if (deepLinkData != null) {
            for (String key : deepLinkData.keySet()) {
                Object value = deepLinkData.get(key);
                if (value instanceof String) {
                    params.putString(key, (String) value);
                }
            }
        }

        // Send deeplink event to React Native
        com.lanravo.activity.home.HomeActivity.emitRCTDeviceEvent("handleDeepLink", params);
        
        // Bring up the Lanravo UI
        Lanravo.launch(this);
    }

    /**
     * Tries to track CleverTap notification click immediately if CleverTap is available.
     * This should be called early, before any processing that might fail.
     * 
     * @param intent The intent containing the notification click
     * @return true if tracking was successful, false otherwise
     */
    private boolean trackCleverTapNotificationClickImmediate(Intent intent) {
        // Returns true when the click is recorded now or was recorded before; false leaves it for
        // a later retry.
        if (intent == null || mDeepLinkUtil == null) {
            return false;
        }

        if (!mDeepLinkUtil.isCleverTapNotification(intent)) {
            return false;
        }

        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("clevertap_notification_tracked", false)) {
            ContraUtils.log(TAG, "d", "CleverTap notification already tracked, skipping");
            // True tells callers there is nothing left to retry.
            return true; // Already tracked
        }

        try {
            com.clevertap.android.sdk.CleverTapAPI clevertapInstance = 
                com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(getApplicationContext());
            
            if (clevertapInstance == null) {
                // Try to get from instances map
                java.util.HashMap<String, com.clevertap.android.sdk.CleverTapAPI> instances = 
                    com.clevertap.android.sdk.CleverTapAPI.getInstances();
                if (instances != null && !instances.isEmpty()) {
                    // HashMap order is unspecified, so with several registered instances any one
                    // of them may receive the event.
                    clevertapInstance = instances.values().iterator().next();
                }
            }
            
            // Without extras nothing can be pushed, so this returns false even when CleverTap is
            // ready.
            if (clevertapInstance != null && extras != null) {
                clevertapInstance.pushNotificationClickedEvent(extras);
                extras.putBoolean("clevertap_notification_tracked", true);
                // getExtras() returns a copy, so mark the intent itself as well
                intent.putExtra("clevertap_notification_tracked", true);
                ContraUtils.log(TAG, "d", "Tracked CleverTap notification click in DeepLinkDispatcherActivity (immediate)");
                return true;
            } else {
                // CleverTap not ready yet
                ContraUtils.log(TAG, "d", "CleverTap not ready yet, tracking will be deferred");
                return false;
            }
        } catch (Exception e) {
            // Any SDK failure is logged and reported as not tracked, so callers may retry.
            ContraUtils.log(TAG, "e", e, "Failed to track CleverTap notification click immediately");
            return false;
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LoadingActivity activity) {
        // Superclass injection runs first. The subcomponent then injects every member again,
        // including the inherited ones, plus mDeepLinkUtil.
        super.inject(appComponent, activity);
        appComponent.deepLinkActivityBuilder()
                .deepLinkActivity(this)
                .activityModule(new ActivityModule())
                .build()
                .inject(this);
    }

    /**
     * Nested scope used by Component above; it shares its simple name with the top-level
     * annotation in this package.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Scope
    @interface DeepLinkDispatcherActivityScope {}
}

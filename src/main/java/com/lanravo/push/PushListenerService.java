package com.lanravo.push;

import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.tracking.CleverTapManager;

import java.util.Map;

public class PushListenerService extends FirebaseMessagingService {

    private static final String TAG = "PushListenerService";

    @Override public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "========== Push Notification Received ==========");
        
        try {
            // CleverTapAPI.getNotificationInfo takes a Bundle, so the data map is copied into one
            // first.
            Bundle extras = new Bundle();
            Map<String, String> data = message.getData();
            
            // Log the entire data payload
            Log.d(TAG, "Data Payload Keys and Values:");
            for(Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
                Log.d(TAG, String.format("Data - Key: '%s', Value: '%s'", entry.getKey(), entry.getValue()));
            }

            boolean isCleverTap = CleverTapAPI.getNotificationInfo(extras).fromCleverTap;
            Log.d(TAG, "Is CleverTap Notification: " + isCleverTap);

            // CleverTap pushes go only to CleverTapManager, and everything else goes to the
            // superclass.
            if (isCleverTap) {
                // Use our enhanced handler for CleverTap notifications
                CleverTapManager.onPushNotificationReceived(getApplicationContext(), extras);
            } else {
                Log.d(TAG, "Not a CleverTap notification, handling normally");
                // Lanravo-format pushes go to the router, which picks the tray, the open home
                // screen or the running match.
                new PushRouter(getApplicationContext()).routePushMessage(PushMessage.parsePush(getApplicationContext(), data));
            }
        } catch (Exception e) {
            // If the CleverTap path throws partway, the superclass still receives the same
            // message.
            Log.e(TAG, "Error processing push notification", e);
            // Fallback to default handling
            super.onMessageReceived(message);
        }
        
        Log.d(TAG, "========== Push Notification Processing Complete ==========");
    }

    /**
     * The token is forwarded to CleverTapManager and to the backend, and failures are only logged,
     * with no retry.
     */
    @Override public void onNewToken(String token) {
        try {
            Log.d(TAG, "New FCM token received");
            CleverTapManager.onTokenRefresh(getApplicationContext(), token);
            PushRegistrationService.register(getApplicationContext(), token);
        } catch (Exception e) {
            Log.e(TAG, "Error handling new FCM token", e);
        }
    }
}

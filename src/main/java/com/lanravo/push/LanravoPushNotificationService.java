/*
 * Copies each incoming FCM message's data map into a Bundle, adds the notification's title, body
 * and image URL when they are present, and hands the Bundle to CleverTapManager. Refreshed tokens
 * are handed on the same way. A message with an empty data map is not forwarded, even if it
 * carries a notification part.
 */
package com.lanravo.push;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.tracking.CleverTapManager;

import java.util.Map;

/**
 * Custom FirebaseMessagingService to handle incoming FCM messages.
 * Incoming data messages and token refreshes are forwarded to CleverTap.
 */
public class LanravoPushNotificationService extends FirebaseMessagingService {

    private static final String TAG = "LanravoPushService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Log.d(TAG, "Received push notification");

            // Extract data and convert to Bundle for CleverTap
            if (remoteMessage.getData().size() > 0) {
                // Notification fields are added after the data entries, so the notification's
                // title, body and ct_image values replace any data entries with the same keys.
                Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                    Log.d(TAG, "Push data: " + entry.getKey() + " = " + entry.getValue());
                }

                // Add notification info if present
                if (remoteMessage.getNotification() != null) {
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    if (notification.getTitle() != null) {
                        extras.putString("title", notification.getTitle());
                    }
                    if (notification.getBody() != null) {
                        extras.putString("body", notification.getBody());
                    }
                    if (notification.getImageUrl() != null) {
                        extras.putString("ct_image", notification.getImageUrl().toString());
                    }
                }

                CleverTapManager.onPushNotificationReceived(
                        getApplicationContext(),
                        extras
                );
            }

        } catch (Exception e) {
            // Any failure in this method ends up here, including one thrown inside
            // CleverTapManager. Only the exception's message text is logged, not the stack trace.
            Log.e(TAG, "Error processing push notification: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Received new FCM token");
        // Unlike message handling, a failure here is not caught.
        CleverTapManager.onTokenRefresh(getApplicationContext(), token);
    }
}

package com.lanravo.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for handling deep links and push notification intents.
 * Provides a centralized, consistent way to extract data from intents for routing and tracking.
 */
@Singleton
public class DeepLinkUtil {

    private static final String TAG = "DeepLinkUtil";

    /**
     * Flag key to mark CleverTap notifications as already tracked.
     */
    public static final String CLEVERTAP_TRACKED_FLAG = "clevertap_notification_tracked";

    @Inject
    public DeepLinkUtil() {
        // Default constructor for Dagger injection
    }

    /**
     * Extracts all available deep link data from an intent.
     * Includes URI data and extras.
     *
     * @param intent The intent to extract data from
     * @return Bundle containing deep link data (URI, extras, etc.)
     */
    public Bundle extractDeepLinkData(Intent intent) {
        // URI parts are written first and extras after them, so the later write wins on a shared
        // key.
        Bundle data = new Bundle();

        // Extract URI data
        Uri uri = intent.getData();
        if (uri != null) {
            data.putString("url", uri.toString());
            data.putString("scheme", uri.getScheme());
            data.putString("host", uri.getHost());
            data.putString("path", uri.getPath());
            // Any of these parts can be null, for example a URI with no query. Null is then stored
            // under that key.
            data.putString("query", uri.getQuery());
        }

        // Extract all extras
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An extra named "url", "scheme", "host", "path" or "query" replaces the value taken
            // from the URI.
            data.putAll(extras);
        }

        return data;
    }

    /**
     * Extracts just the deep link URL from an intent.
     *
     * @param intent The intent to extract from
     * @return Deep link URL string, or null if not present
     */
    public String getDeepLinkUrl(Intent intent) {
        Uri uri = intent.getData();
        return uri != null ? uri.toString() : null;
    }

    /**
     * Checks if an intent contains CleverTap notification data.
     * Detection based on presence of CleverTap extras only.
     *
     * @param intent The intent to check
     * @return true if intent contains CleverTap notification data
     */
    public boolean isCleverTapNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        // Either key is enough and its value is not checked. An intent with no extras returns
        // false.
        return extras != null && (extras.containsKey("wzrk_pid") || extras.containsKey("wzrk_ck"));
    }
}

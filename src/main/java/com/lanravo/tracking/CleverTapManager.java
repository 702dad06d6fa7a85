package com.lanravo.tracking;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.UTMDetail;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.CleverTapPayloadAdapter;
import com.lanravo.push.NotificationAction;
import com.lanravo.push.RichNotificationPayload;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Manages CleverTap analytics, push notifications, in-app messaging, and
 * inbox
 * functionality.
 * <p>
 * Responsibilities:
 * - Initialize CleverTap instance with account credentials.
 * - Handle user login and profile updates via
 * onUserLogin/profileSet.
 * - Process push notifications and display custom notifications with media
 * support.
 * - Restrict push registration to users with a current user id (via LanravoPreferences)
 * and re-register the saved FCM token on login.
 * - Control in-app notifications: suspend, resume, clear, discard.
 * - Manage inbox messages:
 * init/read/delete/counters.
 * - Track custom events and maintain multi-value profile fields.
 * <p>
 * Usage:
 * - Call initTracker(Context, SettingCell[], String, String, String, String)
 * after settings refresh.
 * - Invoke onUserLogin(HashMap) upon successful authentication; call
 * ensurePushRegisteredForCurrentUser(Context) post-login to register saved
 * token.
 * - Use profileSet(HashMap) to update profile.
 * - Use resumeAndFetchInApps/resumeInAppNotifications and
 * suspendInAppNotifications to control in-app UI lifecycle.
 * - Use initializeInbox/markReadInboxMessage/deleteInboxMessage/getInboxMessageCount/getInboxMessageUnreadCount
 * for inbox messaging.
 * <p>
 * Notes:
 * - All public methods assume sInstance is initialized; many guard with null
 * checks and log warnings.
 * - Notification channel IDs are mapped by sound name for channel selection.
 * <p>
 * Thread Safety:
 * - Instance creation is synchronized.
 */

@Singleton
public class CleverTapManager {
    private static final String TAG = "CleverTapManager";
    /**
     * The six sound channels are each created in initCleverTap with the raw sound resource of the
     * same base name. getChannelIdForSound maps a payload sound name, lower-cased first, to one of
     * these ids.
     */
    private static final String NOTIFICATION_SOUND_CHANNEL_ID = "lanravo_notification_sound_channel";
    private static final String HERO_SOUND_CHANNEL_ID = "lanravo_hero_sound_channel";
    private static final String BONUS_SOUND_CHANNEL_ID = "lanravo_bonus_sound_channel";
    private static final String CELEBRATION_SOUND_CHANNEL_ID = "lanravo_celebration_sound_channel";
    private static final String COIN_SOUND_CHANNEL_ID = "lanravo_coin_sound_channel";
    private static final String COMPLETE_SOUND_CHANNEL_ID = "lanravo_complete_sound_channel";
    /**
     * Used when a payload has neither media nor a sound, and also for unknown sound names.
     * RICH_CHANNEL_ID is chosen for any payload whose media type is not NONE, unless a sound name
     * overrides it.
     */
    private static final String DEFAULT_CHANNEL_ID = "lanravo_clevertap_channel";
    private static final String RICH_CHANNEL_ID = "lanravo_clevertap_rich_channel";

    /**
     * Preference key under which saveFcmToken stores the latest FCM token and getSavedFcmToken
     * reads it back, so a token that arrives before login survives until registration.
     */
    private static final String PREF_KEY_CT_FCM_TOKEN = "ct_fcm_token";

    /**
     * Used by createCustomNotification when the payload has no collapse id, so such notifications
     * replace one another instead of stacking. Fallback notifications use a time-based id instead.
     */
    private static final int NOTIFICATION_ID = 1000; // Unique ID for notifications

    /**
     * Passed to CleverTapInstanceConfig.createInstance together with the account id and token read
     * from settings.
     */
    private static final String ACCOUNT_REGION = "us1";

    /**
     * The shared SDK handle. It is volatile so that the unlocked null check in
     * getCleverTapInstance sees a write another thread made under sInstanceLock. reset() sets it
     * back to null, after which the next getCleverTapInstance call builds a new one from stored
     * credentials.
     */
    private static volatile CleverTapAPI sInstance;
    /**
     * Guards creation and reset of sInstance. initTracker and getCleverTapInstance both call
     * initCleverTap only while holding it.
     */
    private static final Object sInstanceLock = new Object();
    private static volatile boolean isInitialized = false;

    @Inject Provider<HomeActivity> mHomeActivity;
    @Inject DeepLinkUtil           mDeepLinkUtil;

    /**
     * The empty constructor exists for injection. Every tracking method in this class is static
     * and works without an instance of it.
     */
    @Inject
    public CleverTapManager() {
    }

    /**
     * Add app-related information to the event properties
     */
    private static void addAppInfo(Context context, HashMap<String, Object> eventProperties) {
        // lanravo_sdk_version holds the versionName of the package the context belongs to. An
        // exception after that put leaves it in the map; game_name is then missing, but the event
        // still sends.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String sdkVersion = pInfo.versionName;
            if (sdkVersion != null && !sdkVersion.isEmpty()) {
                eventProperties.put("lanravo_sdk_version", pInfo.versionName);
            }

            PackageManager pm = context.getPackageManager();
            // The label is read from the ApplicationInfo of the same package. A label that
            // resolves to an empty string leaves game_name out of the map.
            CharSequence applicationName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
            String gameName = applicationName.toString();
            if (!gameName.isEmpty()) {
                eventProperties.put("game_name", gameName);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Could not get app info");
        }
    }

    /**
     * Add game-related information to the event properties
     */
    private static void addGameInfo(Context context, HashMap<String, Object> eventProperties) {
        try {
            // game_id is taken from preferences and added only when it is non-empty. Any exception
            // is logged and leaves the map as it was.
            String gameId = LanravoPreferences.instance(context).getGameId();
            if (gameId != null && !gameId.isEmpty()) {
                eventProperties.put("game_id", gameId);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Could not get game info");
        }
    }

    /**
     * Add multi-value for a specific key
     * Only runs if CleverTap is actually started (instance != null)
     */
    public static void addMultiValueForKey(String key, String value) {
        try {
            // A null key, an empty key or a null value is rejected with a warning before it
            // reaches the SDK. An empty value string still passes, and SDK exceptions are logged
            // and swallowed.
            if (sInstance != null && key != null && !key.isEmpty() && value != null) {
                sInstance.addMultiValueForKey(key, value);
                Log.d(TAG, "addMultiValueForKey: " + key + " += " + value);
            } else {
                Log.w(TAG, "addMultiValueForKey - instance is null or key/value is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding multi-value for key: " + key, e);
        }
    }

    /**
     * Add multi-values for a specific key
     * Only runs if CleverTap is actually started (instance != null)
     */
    public static void addMultiValuesForKey(String key, ArrayList<String> values) {
        try {
            // An empty list still passes this check. Only a null list or a null or empty key is
            // rejected.
            if (sInstance != null && key != null && !key.isEmpty() && values != null) {
                sInstance.addMultiValuesForKey(key, values);
                Log.d(TAG, "addMultiValuesForKey: " + key + " += " + values.size() + " values");
            } else {
                Log.w(TAG, "addMultiValuesForKey - instance is null or key/values is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding multi-values for key: " + key, e);
        }
    }

    /**
     * Add user balance information to the event properties
     */
    private static void addUserBalances(Context context, HashMap<String, Object> eventProperties) {
        try {
            // Balances come from the User cached in user preferences. With no stored user nothing
            // is added, and the ticketz balance is added only when ticketz info exists.
            LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
            User currentUser = userPreferences.getUser();

            if (currentUser != null) {
                // The cash, bonus and z balances are put exactly as the User getters return them,
                // so the event carries whatever types those getters have.
                eventProperties.put("cash_balance", currentUser.getCashBalance());
                eventProperties.put("bonus_balance", currentUser.getBonusBalance());
                eventProperties.put("z_balance", currentUser.getZBalance());

                if (currentUser.getTicketzInfo() != null) {
                    eventProperties.put("ticketz_balance", currentUser.getTicketzInfo().getBalance());
                }
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "w", "Could not get user balance info");
        }
    }

    /**
     * Returns the largest power of two that still keeps the sampled size at or above the requested
     * size on both sides, in the form BitmapFactory sampling uses. Example: a 4000x3000 image with
     * a 1024x1024 target has halves of 2000x1500. At sample 1, both 1500 and 2000 are at least
     * 1024, so the sample becomes 2. Then 1500/2=750 falls below 1024, so the loop stops and 2 is
     * returned, giving a 2000x1500 decode.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image that already fits the bounds in both directions keeps a sample size of 1, so
        // small images are never downscaled.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The loop tests half the dimensions, so the chosen sample never shrinks either side
            // below the requested size.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Clear CleverTap in-app resources so the next banner can be shown
     */
    public static void clearInAppResources() {
        // With no instance this does nothing, not even log. SDK exceptions are logged and
        // swallowed.
        if (sInstance != null) {
            try {
                sInstance.clearInAppResources(true);
                Log.d(TAG, "CleverTap in-app resources cleared to allow next banner");
            } catch (Exception e) {
                Log.e(TAG, "Error clearing CleverTap in-app resources", e);
            }
        }
    }

    /**
     * Create PendingIntent for notification action buttons
     */
    private static PendingIntent createActionIntent(Context context, NotificationAction action) {
        try {
            // Builds a tap intent by action type. URL opens the link with ACTION_VIEW in whichever
            // app handles it, and DEEP_LINK routes to DeepLinkDispatcherActivity with the link
            // both as intent data and under the wzrk_dl extra. Any other action type leaves intent
            // null, so null is returned and that button is not added.
            Intent intent = null;

            switch (action.getActionType()) {
                case URL:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
                    break;
                case DEEP_LINK:
                    intent = new Intent(context, DeepLinkDispatcherActivity.class);
                    intent.setData(Uri.parse(action.getDeepLink()));

                    Bundle deepLinkBundle = new Bundle();
                    // wzrk_dl is also the extra key that createFallbackNotification reads its deep
                    // link from, so the dispatcher activity receives the link under the same key
                    // on every path.
                    deepLinkBundle.putString("wzrk_dl", action.getDeepLink());
                    intent.putExtras(deepLinkBundle);
                    break;
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The action's hashCode serves as the request code, so actions with different hash
                // codes get separate PendingIntents instead of one overwriting another.
                // FLAG_ONE_SHOT lets each be sent once, and FLAG_IMMUTABLE satisfies the
                // mutability flag that recent Android versions require.
                return PendingIntent.getActivity(context, action.hashCode(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

        } catch (Exception e) {
            // Any failure while building, such as a parse error, is logged and ends in the null
            // return, which drops only that one button.
            ContraUtils.log(TAG, "e", e, "Error creating action intent");
        }

        return null;
    }

    /**
     * Builds and posts a notification from an adapted payload, taking the channel, text, images,
     * tap intent, action buttons and notification id from it. If anything outside the image block
     * throws, the notification is rebuilt through createFallbackNotification from only the title,
     * message and deep link, so a notification is still attempted.
     */
    private static void createCustomNotification(
            final Context context, RichNotificationPayload payload, final Bundle extras) {
        try {
            // Determine channel based on media type
            String channelId = DEFAULT_CHANNEL_ID;
            // The media type picks between the default and rich channels first, then a non-empty
            // sound name overrides both. Example: media IMAGE with sound "coin" ends on the coin
            // channel, while an unknown sound such as "ding" ends on the default channel, not the
            // rich one.
            if (payload.getMediaType() != RichNotificationPayload.MediaType.NONE) {
                channelId = RICH_CHANNEL_ID;
            }

            // Use sound-specific channel if sound is specified
            if (payload.getSoundName() != null && !payload.getSoundName().isEmpty()) {
                channelId = getChannelIdForSound(payload.getSoundName());
            }

            // Create basic notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(payload.getTitle())
                    .setContentText(payload.getMessage())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(context.getApplicationInfo().icon);

            // The sound itself comes from the channel selected above
            String soundName = payload.getSoundName();
            if (soundName != null && !soundName.isEmpty()) {
                ContraUtils.log(TAG, "d", "Using sound channel for: " + soundName);
            }

            // Add subtitle if available
            if (payload.getSubtitle() != null) {
                // The subtitle is set as sub text whenever it is non-null, even if it is empty.
                builder.setSubText(payload.getSubtitle());
            }

            // Add images if available
            try {
                // Image failures are caught here on their own, so a bad bitmap only drops the
                // picture and the notification still posts. Bitmaps are expected to be on the
                // payload already, since this method downloads nothing.
                if (payload.getBigImageBitmap() != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(payload.getBigImageBitmap())
                            .setBigContentTitle(payload.getTitle())
                            .setSummaryText(payload.getMessage());

                    // If we have a small image, set it as the large icon
                    if (payload.getSmallImageBitmap() != null) {
                        // With a big picture, the small image serves both as the collapsed large
                        // icon and as the large icon of the expanded view.
                        builder.setLargeIcon(payload.getSmallImageBitmap());
                        bigPictureStyle.bigLargeIcon(
                                payload.getSmallImageBitmap());
                    }

                    builder.setStyle(bigPictureStyle);
                    ContraUtils.log(TAG, "d", "Added big image style to notification");
                }
                // If no big image but we have a small image, set it as large icon
                else if (payload.getSmallImageBitmap() != null) {
                    builder.setLargeIcon(payload.getSmallImageBitmap());
                    ContraUtils.log(TAG, "d", "Added small image as large icon");
                }
            } catch (Exception e) {
                ContraUtils.log(TAG, "e", e,
                        "Error handling notification images");
            }

            // Default sound
            if (payload.getSound() != null) {
                // A non-null sound value turns on the default sound flag. On Android 8 and later,
                // the channel settings decide what actually plays.
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }

            // Add deep link intent if available
            String deepLink = payload.getDeepLink();
            // A content intent is attached only when a deep link exists. Otherwise the
            // notification has no tap target.
            if (deepLink != null && !deepLink.isEmpty()) {
                Intent deepLinkIntent = new Intent(context, DeepLinkDispatcherActivity.class);
                deepLinkIntent.setData(Uri.parse(deepLink));

                if (extras != null) {
                    // Copy the extras into a new Bundle
                    Bundle persistentBundle = new Bundle(extras);
                    deepLinkIntent.putExtras(persistentBundle);
                }
                ContraUtils.log(TAG, "d",
                        "Added deep link intent with " + extras.size() + " extras for: " + deepLink);
                // setFlags replaces any earlier flags. The dispatcher starts in a new task, and
                // activities above an existing instance of it are cleared.
                deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The request code is the current time truncated to int, so successive
                // notifications get separate PendingIntents rather than updating a shared one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        (int) System.currentTimeMillis(),
                        deepLinkIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                ContraUtils.log(TAG, "d", "Added deep link intent for: " + deepLink);
            }

            // Add action buttons if available
            NotificationAction[] actions = payload.getActions();
            // A button is added only for actions whose PendingIntent could be built. Icon id 0
            // gives a text-only button.
            if (actions != null) {
                for (NotificationAction action : actions) {
                    // Create action intent for button tap
                    PendingIntent actionIntent = createActionIntent(context, action);
                    if (actionIntent != null) {
                        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                                0, action.getLabel(), actionIntent);
                        builder.addAction(actionBuilder.build());
                    }
                }
            }

            // Use collapse ID as notification ID if available, otherwise the fixed default ID
            int notificationId = NOTIFICATION_ID;
            // Payloads that share a collapse id hash to the same id and replace each other on
            // screen. The hash may be negative, which notify accepts like any other int id.
            if (payload.getCollapseId() != null) {
                notificationId = payload.getCollapseId().hashCode();
            }

            // Post the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // If the system service is null, nothing is posted and nothing is logged.
            if (notificationManager != null) {
                notificationManager.notify(notificationId, builder.build());
                ContraUtils.log(TAG, "d", "Posted notification with ID: " + notificationId);
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error creating custom notification");
            // Fallback to basic notification
            Bundle fallbackBundle = new Bundle();
            fallbackBundle.putString("nt", payload.getTitle());
            fallbackBundle.putString("nm", payload.getMessage());
            if (payload.getDeepLink() != null) {
                fallbackBundle.putString("wzrk_dl", payload.getDeepLink());
            }
            createFallbackNotification(context, fallbackBundle);
        }
    }

    /**
     * Builds a notification straight from raw push keys: nt for the title, nm for the message,
     * wzrk_dl for the deep link, wzrk_bi for the image URL and wzrk_sound for the sound name.
     * Missing keys fall back to a fixed title or to empty strings. Any image is downloaded
     * synchronously on the calling thread before posting.
     */
    private static void createFallbackNotification(Context context, Bundle extras) {
        try {
            // Extract notification data from extras
            String title = extras.getString("nt", "Lanravo");
            String message = extras.getString("nm", "");
            String deepLink = extras.getString("wzrk_dl", "");
            String imageUrl = extras.getString("wzrk_bi", "");
            String customSound = extras.getString("wzrk_sound", "");

            // Get the appropriate channel based on sound
            String channelId = DEFAULT_CHANNEL_ID;
            // The empty-string defaults mean customSound is never null here. An empty name keeps
            // the default channel.
            if (customSound != null && !customSound.isEmpty()) {
                channelId = getChannelIdForSound(customSound);
            }

            ContraUtils.log(TAG, "d", String.format(
                    "Creating fallback notification - title: %s, message: %s, deepLink: %s, imageUrl: %s, sound: %s, channel: %s",
                    title, message, deepLink, imageUrl, customSound, channelId));

            // Create notification builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(context.getApplicationInfo().icon);

            // The sound itself comes from the channel selected above
            if (customSound != null && !customSound.isEmpty()) {
                ContraUtils.log(TAG, "d", "Using sound channel for: " + customSound);
            }

            // Add deep link intent if provided
            if (deepLink != null && !deepLink.isEmpty()) {
                Intent deepLinkIntent = new Intent(context, DeepLinkDispatcherActivity.class);
                deepLinkIntent.setData(Uri.parse(deepLink));
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The whole push bundle, including nt and nm, is passed on to the dispatcher
                // together with the parsed deep link.
                deepLinkIntent.putExtras(extras); // Pass the entire bundle as extras

                // As in createCustomNotification, a time-based request code keeps each tap intent
                // separate from earlier ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        (int) System.currentTimeMillis(),
                        deepLinkIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                ContraUtils.log(TAG, "d", "Added deep link PendingIntent: " + deepLink);
            }

            // Add image if provided
            if (imageUrl != null && !imageUrl.isEmpty()) {
                HttpURLConnection connection = null;
                try {
                    // The image is fetched and decoded at full size in a single pass. A decode
                    // that yields null only logs, and the notification is then posted without a
                    // picture.
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    if (bitmap != null) {
                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .setSummaryText(message));
                        ContraUtils.log(TAG, "d", "Successfully added image to notification");
                    } else {
                        ContraUtils.log(TAG, "w", "Failed to decode image from URL: " + imageUrl);
                    }
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", e,
                            "Error downloading notification image");
                } finally {
                    // disconnect runs in finally, so the connection is released whether the
                    // download succeeded or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            // Post the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Each fallback gets a new time-based id, so repeated fallbacks stack rather than
                // replace one another. The millisecond value is truncated to int and may come out
                // negative.
                int notificationId = (int) System.currentTimeMillis(); // Use unique ID based on timestamp
                notificationManager.notify(notificationId, builder.build());
                ContraUtils.log(TAG, "d", "Notification posted with ID: " + notificationId);
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e,
                    "Error creating fallback notification");
        }
    }

    /**
     * Create a notification channel
     */
    private static void createNotificationChannel(
            Context context, String channelId, String channelName, String channelDescription) {
        // Notification channels exist only from Android 8 (API 26) on. On older versions this
        // method does nothing and the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets notifications appear as heads-up. Creating a channel whose id
            // already exists keeps the user's settings for it, so the values set here take effect
            // on first creation.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Notification channel created: " + channelId);
            } else {
                Log.e(TAG,
                        "NotificationManager is null, cannot create notification channel: "
                                + channelId);
            }
        }
    }

    /**
     * Create a notification channel with a specific sound
     */
    private static void createSoundChannel(Context context, String channelId, String soundName, String description) {
        // Applies the same settings as createNotificationChannel, except that the description also
        // serves as the user-visible channel name and a sound is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    description,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            // Set sound for the channel
            try {
                // The raw resource is looked up by name at runtime. getIdentifier returns 0 when
                // no such resource exists, and the channel then keeps the system default sound.
                int soundResId = context.getResources().getIdentifier(
                        soundName, "raw", context.getPackageName());
                if (soundResId != 0) {
                    // An android.resource URI with the numeric resource id points the channel at
                    // the sound file packaged with the app.
                    Uri soundUri = Uri.parse(
                            "android.resource://" + context.getPackageName() + "/" + soundResId);
                    channel.setSound(soundUri, null);
                    Log.d(TAG, "Set channel sound: " + soundName + " with URI: " + soundUri);
                } else {
                    Log.w(TAG, "Sound resource not found for channel: " + soundName);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting channel sound: " + soundName, e);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // A channel's sound cannot be changed after it is created, so a channel keeps the
                // sound it was given the first time this ran.
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Sound notification channel created: " + channelId + " with sound: " + soundName);
            } else {
                Log.e(TAG,
                        "NotificationManager is null, cannot create notification channel: " + channelId);
            }
        }
    }

    /**
     * Decrement numeric value for a key
     */
    public static void decrementValue(String key, double value) {
        try {
            // Amounts are passed through unchecked, whether negative or zero. Only a missing
            // instance or a null or empty key is rejected.
            if (sInstance != null && key != null && !key.isEmpty()) {
                sInstance.decrementValue(key, value);
                Log.d(TAG, "decrementValue: " + key + " by " + value);
            } else {
                Log.w(TAG, "decrementValue - instance is null or key is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decrementing value for key: " + key, e);
        }
    }

    /**
     * Delete an inbox message
     */
    public static void deleteInboxMessage(String messageId) {
        try {
            // The message id must be non-empty. The same guard is used by markReadInboxMessage and
            // by both inbox event methods.
            if (sInstance != null && messageId != null && !messageId.isEmpty()) {
                sInstance.deleteInboxMessage(messageId);
                Log.d(TAG, "deleteInboxMessage: " + messageId);
            } else {
                Log.w(TAG, "deleteInboxMessage - instance is null or messageId is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting inbox message: " + messageId, e);
        }
    }

    /**
     * Forwards to the SDK's discard call. With no instance it only logs a warning, and SDK
     * exceptions are logged and swallowed.
     */
    public static void discardInAppNotifications() {
        try {
            if (sInstance != null) {
                sInstance.discardInAppNotifications();
                Log.d(TAG, "discardInAppNotifications called");
            } else {
                Log.w(TAG, "discardInAppNotifications - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error discarding in-app notifications", e);
        }
    }

    /**
     * Downloads an image with 5-second connect and read timeouts, and rejects any response other
     * than 200 or any content type not starting with image/. It then decodes the image scaled to
     * fit about 1024x1024. Bounds come from a first connection and pixels from a second, because
     * the bounds pass consumes the first stream. Null is returned on empty input, an HTTP or
     * decode failure, or any exception.
     */
    private static Bitmap downloadImage(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            ContraUtils.log(TAG, "w", "Empty image URL provided");
            return null;
        }

        // Clean up the URL
        String cleanUrl = urlString.trim().replace(" ", "%20");
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            ContraUtils.log(TAG, "d", "Downloading image from: " + cleanUrl);

            // First get the dimensions without loading the full image
            URL url = new URL(cleanUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000); // 5 seconds timeout
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "Lanravo-Android");
            connection.connect();

            // HttpURLConnection follows redirects within the same protocol by default. A final
            // status other than 200 returns null.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ContraUtils.log(TAG, "e", "Server returned error code: " + responseCode);
                return null;
            }

            // Check content type
            String contentType = connection.getContentType();
            // The content type must start with image/, and a missing header counts as invalid.
            if (contentType == null || !contentType.startsWith("image/")) {
                ContraUtils.log(TAG, "e", "Invalid content type: " + contentType);
                return null;
            }

            // Get the input stream
            inputStream = connection.getInputStream();

            // Get the dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, and
            // calculateInSampleSize reads those values below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Close the stream and create new connection for actual decoding
            inputStream.close();

            // A fresh connection is opened because the first stream was consumed by the bounds
            // pass and has just been closed.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();

            // Decode with inSampleSize set
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024); // Max dimensions
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (bitmap != null) {
                // getByteCount reports the memory taken by the decoded pixels, not the size of the
                // downloaded file.
                ContraUtils.log(TAG, "d", String.format("Successfully downloaded image: %dx%d, size: %d bytes",
                        bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount()));
            } else {
                ContraUtils.log(TAG, "w", "Failed to decode image from URL: " + cleanUrl);
            }

        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e,
                    "Error downloading image from URL: " + cleanUrl);
        }

        return bitmap;
    }

    /**
     * Ensure CleverTap knows about the current user and push permission for that
     * user. This is safe to call multiple times and will be a no-op if there is
     * no active user or no cached FCM token yet.
     */
    public static void ensurePushRegisteredForCurrentUser(Context context) {
        // This call may create the instance as a side effect when credentials were stored earlier.
        // With no stored credentials it returns here.
        CleverTapAPI ct = getCleverTapInstance(context);
        if (ct == null) {
            Log.d(TAG, "ensurePushRegisteredForCurrentUser: CleverTap instance is null");
            return;
        }

        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String currentUserId = prefs != null ? prefs.getCurrentUserId() : null;
        // The token is read before the user check, but both the user id and the token must be
        // non-empty before registration. The second argument true asks the SDK to register the
        // token rather than unregister it.
        String token = getSavedFcmToken(context);

        if (currentUserId == null || currentUserId.isEmpty()) {
            Log.d(TAG, "ensurePushRegisteredForCurrentUser: no current user, skipping push registration");
            return;
        }

        if (token == null || token.isEmpty()) {
            Log.d(TAG, "ensurePushRegisteredForCurrentUser: no saved FCM token to register");
            return;
        }

        try {
            ct.pushFcmRegistrationId(token, true);
            Log.d(TAG, "Ensured CleverTap push registration for user: " + currentUserId);
        } catch (Exception e) {
            Log.e(TAG, "Error ensuring CleverTap push registration for current user", e);
        }
    }

    /**
     * Get notification channel ID based on sound name
     */
    private static String getChannelIdForSound(String soundName) {
        // Matching ignores case through toLowerCase. A null soundName would throw here, which is
        // why both callers check for null and empty first.
        switch (soundName.toLowerCase()) {
            case "notification":
                return NOTIFICATION_SOUND_CHANNEL_ID;
            case "hero":
                return HERO_SOUND_CHANNEL_ID;
            case "bonus":
                return BONUS_SOUND_CHANNEL_ID;
            case "celebration":
                return CELEBRATION_SOUND_CHANNEL_ID;
            case "coin":
                return COIN_SOUND_CHANNEL_ID;
            case "complete":
                return COMPLETE_SOUND_CHANNEL_ID;
            default:
                Log.w(TAG, "Unknown sound name: " + soundName + ", using default channel");
                return DEFAULT_CHANNEL_ID;
        }
    }

    /**
     * Get CleverTap ID
     */
    public static String getCleverTapId() {
        try {
            if (sInstance != null) {
                // Null is returned when no instance exists or the SDK throws, so callers must
                // handle null.
                String cleverTapId = sInstance.getCleverTapID();
                Log.d(TAG, "getCleverTapId: " + cleverTapId);
                return cleverTapId;
            } else {
                Log.w(TAG, "getCleverTapId - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting CleverTap ID", e);
        }
        return null;
    }

    /**
     * Get the CleverTap instance, creating it if necessary.
     */
    public static CleverTapAPI getCleverTapInstance(Context context) {
        // The creation is double-checked. The outer check skips the lock once an instance exists,
        // and the inner one stops two threads that both saw null from initializing twice.
        // Credentials must have been stored earlier by initTracker; without them sInstance stays
        // null, and so does the return value.
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    CleverTapCredentialManager credentialManager = CleverTapCredentialManager.getInstance(context);
                    if (credentialManager != null) {
                        CleverTapCredentialManager.Credentials credentials = credentialManager.getCredentials();
                        if (credentials != null) {
                            initCleverTap(context, credentials.accountId, credentials.token);
                        }
                    }
                }
            }
        }
        // The in-app button listener is set again on every call that finds an instance, built from
        // the context passed in, so the listener from the latest call replaces the earlier one.
        if (sInstance != null) {
            setupInAppListenersIfNeeded(context);
        }
        return sInstance;
    }

    /**
     * Get inbox message count
     */
    public static int getInboxMessageCount() {
        try {
            if (sInstance != null) {
                int count = sInstance.getInboxMessageCount();
                Log.d(TAG, "getInboxMessageCount: " + count);
                return count;
            } else {
                Log.w(TAG, "getInboxMessageCount - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting inbox message count", e);
        }
        // Zero is returned for an empty inbox and also for a missing instance or an SDK error, so
        // callers cannot tell these cases apart.
        return 0;
    }

    /**
     * Get unread inbox message count
     */
    public static int getInboxMessageUnreadCount() {
        try {
            if (sInstance != null) {
                int unreadCount = sInstance.getInboxMessageUnreadCount();
                Log.d(TAG, "getInboxMessageUnreadCount: " + unreadCount);
                return unreadCount;
            } else {
                Log.w(TAG, "getInboxMessageUnreadCount - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting unread inbox message count", e);
        }
        return 0;
    }

    /**
     * Get previous visit time
     */
    public static int getPreviousVisitTime() {
        try {
            if (sInstance != null) {
                int previousVisitTime = sInstance.getPreviousVisitTime();
                Log.d(TAG, "getPreviousVisitTime: " + previousVisitTime);
                return previousVisitTime;
            } else {
                Log.w(TAG, "getPreviousVisitTime - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting previous visit time", e);
        }
        // As with the inbox counters, 0 is also what a missing instance or an SDK error yields.
        return 0;
    }

    /**
     * Read the last known FCM token from LanravoPreferences (if any).
     */
    @Nullable
    private static String getSavedFcmToken(Context context) {
        try {
            // Returns null when preferences are unavailable or reading throws. Otherwise it
            // returns whatever getSetting gives for the key.
            LanravoPreferences prefs = LanravoPreferences.instance(context);
            if (prefs != null) {
                return prefs.getSetting(PREF_KEY_CT_FCM_TOKEN);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read saved FCM token for CleverTap", e);
        }
        return null;
    }

    /**
     * Get time elapsed
     */
    public static int getTimeElapsed() {
        try {
            if (sInstance != null) {
                int timeElapsed = sInstance.getTimeElapsed();
                Log.d(TAG, "getTimeElapsed: " + timeElapsed);
                return timeElapsed;
            } else {
                Log.w(TAG, "getTimeElapsed - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting time elapsed", e);
        }
        return 0;
    }

    /**
     * Get total visits count
     */
    public static int getTotalVisits() {
        try {
            if (sInstance != null) {
                int totalVisits = sInstance.getTotalVisits();
                Log.d(TAG, "getTotalVisits: " + totalVisits);
                return totalVisits;
            } else {
                Log.w(TAG, "getTotalVisits - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting total visits", e);
        }
        return 0;
    }

    /**
     * Get UTM details
     */
    @Nullable
    public static Map<String, Object> getUTMDetails() {
        try {
            if (sInstance != null) {
                // Only source, medium and campaign are copied into a new map. Null, not an empty
                // map, is returned when there is no instance or no UTM detail.
                UTMDetail utmDetails = sInstance.getUTMDetails();
                if (utmDetails != null) {
                    HashMap<String, Object> utmMap = new HashMap<>();
                    utmMap.put("source", utmDetails.getSource());
                    utmMap.put("medium", utmDetails.getMedium());
                    utmMap.put("campaign", utmDetails.getCampaign());
                    Log.d(TAG, "getUTMDetails: " + utmMap);
                    return utmMap;
                }
            }
            Log.w(TAG, "getUTMDetails - instance is null or no UTM data");
        } catch (Exception e) {
            Log.e(TAG, "Error getting UTM details", e);
        }
        return null;
    }

    /**
     * Increment numeric value for a key
     */
    public static void incrementValue(String key, double value) {
        try {
            if (sInstance != null && key != null && !key.isEmpty()) {
                sInstance.incrementValue(key, value);
                Log.d(TAG, "incrementValue: " + key + " by " + value);
            } else {
                Log.w(TAG, "incrementValue - instance is null or key is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error incrementing value for key: " + key, e);
        }
    }

    /**
     * Creates and configures the shared instance. Both callers hold sInstanceLock, so only one
     * thread runs this at a time. The order matters: the instance must exist before the listener,
     * channels, app_launch event and suspend call, because each of those reads sInstance. A
     * failure before instanceWithConfig returns leaves sInstance null, so a later call can retry.
     */
    private static void initCleverTap(Context appContext, String accountId, String token) {
        // Skip if an instance already exists
        if (sInstance != null) {
            Log.d(TAG, "CleverTap already initialized");
            return;
        }

        try {
            // Ensure we're using the application context to avoid memory leaks
            Context context = appContext.getApplicationContext();
            Log.d(TAG, "Starting CleverTap instance initialization");

            // Create CleverTap config
            CleverTapInstanceConfig config = CleverTapInstanceConfig.createInstance(context, accountId,
                    token, ACCOUNT_REGION);
            // Configure logging level based on the logging status setting
            CleverTapAPI.LogLevel loggingLevel = CleverTapAPI.LogLevel.INFO; // Default to INFO

            try {
                LanravoPreferences settings = LanravoPreferences.instance(context);
                if (settings != null) {
                    // VERBOSE is used only when the Lanravo logging setting is on. A missing
                    // preferences object or an exception keeps INFO.
                    loggingLevel = settings.getLoggingStatus() ? CleverTapAPI.LogLevel.VERBOSE
                            : CleverTapAPI.LogLevel.INFO;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error getting logging status, defaulting to INFO", e);
            }

            config.setDebugLevel(loggingLevel);
            Log.d(TAG, "Creating CleverTap instance with config");
            // Create the CleverTap instance
            sInstance = CleverTapAPI.instanceWithConfig(context, config);

            if (sInstance != null) {
                Log.d(TAG, "CleverTap instance created, setting up additional configuration");
                // Register for activity lifecycle callbacks
                if (context instanceof Application) {
                    ActivityLifecycleCallback.register((Application) context);
                }

                // Set up in-app notification button listener
                CleverTapInAppNotificationListener inAppListener = new CleverTapInAppNotificationListener(context);

                // The button listener is set first, and the two reflective calls inside run only
                // if that succeeds. Each method is looked up by name, so an SDK without it throws
                // NoSuchMethodException, which is caught and logged at debug level without
                // stopping setup.
                try {
                    sInstance.setInAppNotificationButtonListener(inAppListener);
                    Log.d(TAG, "CleverTap in-app notification button listener configured successfully");
                    Log.d(TAG, "CleverTap button listener instance: " + inAppListener);

                    // Try to disable CleverTap's default URL handling for in-app buttons
                    // This forces CleverTap to use button listeners instead of direct URL handling
                    try {
                        // Try to disable default URL delegate to force button listeners
                        sInstance.getClass().getMethod("setUrlDelegate", Object.class)
                                .invoke(sInstance, (Object) null);
                        Log.d(TAG, "CleverTap default URL handling disabled - forcing button listeners");
                    } catch (Exception e) {
                        Log.d(TAG, "Could not disable CleverTap URL delegate: " + e.getMessage());
                    }

                    // Try to force button listener calls by disabling auto deeplink handling
                    try {
                        // The boxed Boolean false matches the boolean.class parameter because
                        // Method.invoke unboxes its arguments.
                        sInstance.getClass().getMethod("setAutoDeepLinkHandling", boolean.class)
                                .invoke(sInstance, false);
                        Log.d(TAG, "CleverTap auto deeplink handling disabled");
                    } catch (Exception e) {
                        Log.d(TAG, "Could not disable auto deeplink handling: " + e.getMessage());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Failed to set CleverTap button listener", e);
                }

                // Debug: List all available methods on CleverTap instance
                try {
                    // Logs only public methods whose names contain inapp, notification or
                    // listener, in any case, and changes no state.
                    java.lang.reflect.Method[] methods = sInstance.getClass().getMethods();
                    Log.d(TAG, "=== CleverTap Available Methods ===");
                    for (java.lang.reflect.Method method : methods) {
                        if (method.getName().toLowerCase().contains("inapp") ||
                                method.getName().toLowerCase().contains("notification") ||
                                method.getName().toLowerCase().contains("listener")) {
                            Log.d(TAG, "Available method: " + method.getName() + " - " + method.toString());
                        }
                    }
                    Log.d(TAG, "=== End CleverTap Methods ===");
                } catch (Exception e) {
                    Log.e(TAG, "Error listing CleverTap methods", e);
                }

                // Create notification channels
                createNotificationChannel(context, DEFAULT_CHANNEL_ID, "Lanravo Notifications",
                        "Receive updates from Lanravo");
                // These calls create the eight channel ids that the posting methods use. On
                // Android 8 and later, a notification is shown only on a channel that exists.
                createNotificationChannel(context, RICH_CHANNEL_ID, "Lanravo Rich Notifications",
                        "Receive rich media notifications from Lanravo");
                // Create sound-specific channels
                createSoundChannel(context, BONUS_SOUND_CHANNEL_ID, "bonus", "Bonus Sound Notifications");
                // Each sound channel's raw resource has the same base name as its sound string, so
                // these calls and getChannelIdForSound must change together when a sound is added.
                createSoundChannel(context, CELEBRATION_SOUND_CHANNEL_ID, "celebration",
                        "Celebration Sound Notifications");
                createSoundChannel(context, COIN_SOUND_CHANNEL_ID, "coin", "Coin Sound Notifications");
                createSoundChannel(context, COMPLETE_SOUND_CHANNEL_ID, "complete", "Complete Sound Notifications");
                createSoundChannel(context, HERO_SOUND_CHANNEL_ID, "hero", "Hero Sound Notifications");
                createSoundChannel(context, NOTIFICATION_SOUND_CHANNEL_ID, "notification",
                        "Notification Sound Notifications");
                // Track app launch after instance is created
                sendAppLaunchEvent(context);
                // Keep in-app notifications suspended until they are resumed explicitly
                suspendInAppNotifications();
                // By this point app_launch has been pushed and in-apps are suspended, so no in-app
                // message shows until resumeInAppNotifications or resumeAndFetchInApps is called.
                Log.d(TAG, "CleverTap instance created and configured successfully");
            } else {
                Log.e(TAG, "Failed to create CleverTap instance - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating CleverTap instance", e);
        }
    }

    /**
     * Initialize CleverTap with settings from the server
     */
    public static void initTracker(Context context, SettingCell[] settings, String versionName1, String currentHome,
            String subtitle, String networkHosts) {

        // A null context returns here. A null settings array throws at settings.length and is
        // caught below, so initialization is skipped in both cases.
        if (context == null) {
            Log.e(TAG, "Context is null - cannot initialize CleverTap");
            return;
        }

        try {
            Log.d(TAG, "Processing " + settings.length + " settings for CleverTap initialization");

            String appId = null;
            String authToken = null;
            boolean isEnabled = false;

            // Extract CleverTap settings from the settings array
            for (SettingCell setting : settings) {
                String key = setting.getKey();
                String value = setting.getValue();

                // Later entries with the same key overwrite earlier ones, and unknown keys are
                // ignored. A null key throws in the string switch, which ends the whole loop
                // through the outer catch.
                switch (key) {
                    case "clevertap_app_id":
                        appId = value;
                        Log.d(TAG, "Found CleverTap app ID: " + value);
                        break;
                    case "clevertap_auth":
                        authToken = value;
                        Log.d(TAG, "Found CleverTap auth token: " + (value != null ? "present" : "null"));
                        break;
                    case "tracking_clevertap_enabled":
                        // parseBoolean returns true only for "true" in any letter case, and
                        // anything else, including null, disables tracking. Example: "TRUE"
                        // enables it, while "1" or "yes" do not.
                        isEnabled = Boolean.parseBoolean(value);
                        Log.d(TAG, "CleverTap enabled setting: " + isEnabled);
                        break;
                }
            }

            // Initialize CleverTap if we have the required settings and it's enabled
            if (isEnabled && appId != null && authToken != null) {
                CleverTapCredentialManager credentialManager = CleverTapCredentialManager.getInstance(context);
                if (credentialManager != null) {
                    // Credentials are stored before initialization so that getCleverTapInstance
                    // can rebuild the instance from them later, for example after reset().
                    credentialManager.storeCredentials(appId, authToken);
                }
                Log.d(TAG, "Proceeding with CleverTap initialization");
                // initCleverTap returns early if an instance already exists, so credentials from a
                // later settings refresh are stored but do not replace the running instance.
                synchronized (sInstanceLock) {
                    initCleverTap(context, appId, authToken);
                }
            } else {
                Log.w(TAG, String.format("CleverTap initialization skipped - enabled: %b, appId: %s, authToken: %s",
                        isEnabled,
                        appId != null ? "present" : "null",
                        authToken != null ? "present" : "null"));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during CleverTap initialization", e);
        }
    }

    /**
     * Initialize CleverTap inbox
     */
    public static void initializeInbox() {
        try {
            if (sInstance != null) {
                sInstance.initializeInbox();
                Log.d(TAG, "initializeInbox called");
            } else {
                Log.w(TAG, "initializeInbox - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing inbox", e);
        }
    }

    /**
     * Check if app is in foreground
     */
    private static boolean isAppInForeground(Context context) {
        // The app counts as in the foreground when a running process whose name equals the package
        // name has IMPORTANCE_FOREGROUND. Processes with any other name are not counted.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as not in the foreground.
        if (runningProcesses == null)
            return false;

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if push permission is granted
     */
    public static boolean isPushPermissionGranted() {
        try {
            if (sInstance != null) {
                boolean isGranted = sInstance.isPushPermissionGranted();
                Log.d(TAG, "isPushPermissionGranted: " + isGranted);
                return isGranted;
            } else {
                Log.w(TAG, "isPushPermissionGranted - instance is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking push permission", e);
        }
        // false is also returned when there is no instance or the SDK throws, so it does not
        // distinguish a denied permission from an unknown state.
        return false;
    }

    /**
     * Mark inbox message as read
     */
    public static void markReadInboxMessage(String messageId) {
        try {
            if (sInstance != null && messageId != null && !messageId.isEmpty()) {
                sInstance.markReadInboxMessage(messageId);
                Log.d(TAG, "markReadInboxMessage: " + messageId);
            } else {
                Log.w(TAG, "markReadInboxMessage - instance is null or messageId is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error marking inbox message as read: " + messageId, e);
        }
    }

    /**
     * Both lifecycle hooks act only once an instance exists. The pause hook is static, so the
     * activity argument is not passed on here.
     */
    public static void onAppBackground(Activity activity) {
        if (sInstance != null) {
            try {
                // Call Activity lifecycle method for pause
                CleverTapAPI.onActivityPaused();
            } catch (Exception e) {
                Log.e(TAG, "Error handling app background", e);
            }
        }
    }

    /**
     * Forwards the resumed activity to the SDK's static lifecycle hook, and exceptions are logged
     * and swallowed.
     */
    public static void onAppForeground(Activity activity) {
        if (sInstance != null) {
            try {
                // Call Activity lifecycle method and pass activity context
                CleverTapAPI.onActivityResumed(activity);
            } catch (Exception e) {
                Log.e(TAG, "Error handling app foreground", e);
            }
        }
    }

    /**
     * Handle incoming push notification from FCM
     */
    public static void onPushNotificationReceived(Context context, Bundle extras) {
        // The flow is: get an instance, record the viewed event, adapt the bundle, then post
        // either the rich notification or the fallback. The outer catch also falls back, so an
        // exception thrown by the SDK or the adapter still leads to a notification attempt built
        // from the raw extras.
        try {
            // Get (or create) our CleverTap instance
            CleverTapAPI cleverTapAPI = getCleverTapInstance(context);
            // If that fails, use the first known CleverTap instance
            if (cleverTapAPI == null) {
                // getInstances returns the SDK's map of created instances, and the first value in
                // iteration order is used; for a HashMap that order is not defined.
                java.util.HashMap<String, CleverTapAPI> instances = CleverTapAPI.getInstances();
                if (instances != null && !instances.isEmpty()) {
                    cleverTapAPI = instances.values().iterator().next();
                }
            }
            if (cleverTapAPI != null) {
                // Log all the notification extras to help debug
                for (String key : extras.keySet()) {
                    ContraUtils.log(TAG, "d", "Notification payload - " + key + ": " + extras.get(key));
                }
                // Record notification viewed event first
                cleverTapAPI.pushNotificationViewedEvent(extras);
                // Try to create rich notification using the adapter
                CleverTapPayloadAdapter adapter = new CleverTapPayloadAdapter();
                // A null result from the adapter means the bundle could not be mapped to a rich
                // payload, so the raw bundle is shown through the fallback path.
                RichNotificationPayload payload = adapter.adaptPayload(extras);
                if (payload != null) {
                    // Create and display the rich notification
                    ContraUtils.log(TAG, "d",
                            "Creating custom notification from adapted payload");
                    createCustomNotification(context, payload, extras);
                } else {
                    // Fallback to basic notification if adaptation fails
                    ContraUtils.log(TAG, "w",
                            "Failed to adapt notification payload, falling back to basic notification");
                    createFallbackNotification(context, extras);
                }
            } else {
                ContraUtils.log(TAG, "e",
                        "No CleverTap instance available, creating fallback notification");
                createFallbackNotification(context, extras);
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e,
                    "Error processing push notification");
            // Still try to show a basic notification
            createFallbackNotification(context, extras);
        }
    }

    /**
     * Saving comes first and always happens, so a token that arrives before login or before
     * CleverTap starts is kept for ensurePushRegisteredForCurrentUser. Registration then needs
     * both an instance and a non-empty current user id.
     */
    public static void onTokenRefresh(Context context, String token) {
        // Always save the latest token locally so we can re-register after login
        saveFcmToken(context, token);

        // getCleverTapInstance may create the instance here from stored credentials.
        CleverTapAPI ct = getCleverTapInstance(context);
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String currentUserId = prefs != null ? prefs.getCurrentUserId() : null;

        if (ct == null || currentUserId == null || currentUserId.isEmpty()) {
            Log.d(TAG, "FCM token saved but not registered with CleverTap (no active user)");
            return;
        }

        try {
            ct.pushFcmRegistrationId(token, true);
            Log.d(TAG, "FCM token refreshed and registered for CleverTap user: " + currentUserId);
        } catch (Exception e) {
            Log.e(TAG, "Error registering FCM token with CleverTap", e);
        }
    }

    /**
     * After onUserLogin, the same map is also sent as a UserIdentified event. Nothing here
     * registers the push token, so ensurePushRegisteredForCurrentUser must be called separately
     * once the current user id is saved.
     */
    public static void onUserLogin(HashMap<String, Object> userData) {
        if (sInstance != null) {
            // Unlike most wrappers in this class, this call does not catch SDK exceptions, so they
            // reach the caller.
            sInstance.onUserLogin(userData);
            sInstance.pushEvent("UserIdentified", userData);
            Log.d(TAG, "CleverTap user login completed");
        } else {
            Log.w(TAG, "CleverTap instance is null; cannot perform user login");
        }
    }

    /**
     * Update user profile in CleverTap
     */
    public static void profileSet(HashMap<String, Object> profileUpdate) {
        if (sInstance != null) {
            // The map's keys are sent as profile properties through pushProfile. As in
            // onUserLogin, exceptions reach the caller.
            sInstance.pushProfile(profileUpdate);
            Log.d(TAG, "CleverTap user profile updated");
        } else {
            Log.w(TAG, "CleverTap instance is null; cannot set user profile");
        }
    }

    /**
     * Push error event
     */
    public static void pushError(String errorMessage, int errorCode) {
        try {
            // An empty message still passes. Only a null message or a missing instance is
            // rejected.
            if (sInstance != null && errorMessage != null) {
                sInstance.pushError(errorMessage, errorCode);
                Log.d(TAG, "pushError: " + errorMessage + " (code: " + errorCode + ")");
            } else {
                Log.w(TAG, "pushError - instance is null or errorMessage is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pushing error event", e);
        }
    }

    /**
     * Push inbox notification clicked event
     */
    public static void pushInboxNotificationClickedEvent(String messageId) {
        try {
            if (sInstance != null && messageId != null && !messageId.isEmpty()) {
                sInstance.pushInboxNotificationClickedEvent(messageId);
                Log.d(TAG, "pushInboxNotificationClickedEvent: " + messageId);
            } else {
                Log.w(TAG, "pushInboxNotificationClickedEvent - instance is null or messageId is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pushing inbox notification clicked event: " + messageId, e);
        }
    }

    /**
     * Push inbox notification viewed event
     */
    public static void pushInboxNotificationViewedEvent(String messageId) {
        try {
            if (sInstance != null && messageId != null && !messageId.isEmpty()) {
                sInstance.pushInboxNotificationViewedEvent(messageId);
                Log.d(TAG, "pushInboxNotificationViewedEvent: " + messageId);
            } else {
                Log.w(TAG, "pushInboxNotificationViewedEvent - instance is null or messageId is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pushing inbox notification viewed event: " + messageId, e);
        }
    }

    /**
     * Remove multi-value for a specific key
     * Only runs if CleverTap is actually started (instance != null)
     */
    public static void removeMultiValueForKey(String key, String value) {
        try {
            if (sInstance != null && key != null && !key.isEmpty() && value != null) {
                sInstance.removeMultiValueForKey(key, value);
                Log.d(TAG, "removeMultiValueForKey: " + key + " -= " + value);
            } else {
                Log.w(TAG, "removeMultiValueForKey - instance is null or key/value is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing multi-value for key: " + key, e);
        }
    }

    /**
     * Remove multi-values for a specific key
     * Only runs if CleverTap is actually started (instance != null)
     */
    public static void removeMultiValuesForKey(String key, ArrayList<String> values) {
        try {
            if (sInstance != null && key != null && !key.isEmpty() && values != null) {
                sInstance.removeMultiValuesForKey(key, values);
                Log.d(TAG, "removeMultiValuesForKey: " + key + " -= " + values.size() + " values");
            } else {
                Log.w(TAG, "removeMultiValuesForKey - instance is null or key/values is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing multi-values for key: " + key, e);
        }
    }

    /**
     * Remove value for a key from user profile
     */
    public static void removeValueForKey(String key) {
        try {
            if (sInstance != null && key != null && !key.isEmpty()) {
                sInstance.removeValueForKey(key);
                Log.d(TAG, "removeValueForKey: " + key);
            } else {
                Log.w(TAG, "removeValueForKey - instance is null or key is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing value for key: " + key, e);
        }
    }

    /**
     * Reset the tracker
     */
    public static void reset() {
        // Only this class's reference is cleared; no call is made to the SDK. The next
        // getCleverTapInstance call runs initCleverTap again from stored credentials, which
        // recreates the channels, sends another app_launch and suspends in-apps again.
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                sInstance = null;
            }
            isInitialized = false;
        }
    }

    /**
     * Resumes first so that fetched messages can display. fetchInApps is looked up by reflection
     * with a FetchInAppsCallback parameter; if the lookup or the call fails, the resume still
     * stands and only a debug line is logged.
     */
    public static void resumeAndFetchInApps() {
        if (sInstance != null) {
            try {
                // Resume in-app notifications
                sInstance.resumeInAppNotifications();
                Log.d(TAG, "CleverTap in-app notifications resumed");

                // Try to fetch in-apps immediately
                try {
                    // Use reflection to call fetchInApps if available
                    java.lang.reflect.Method fetchInAppsMethod = sInstance.getClass().getMethod("fetchInApps",
                            com.clevertap.android.sdk.inapp.callbacks.FetchInAppsCallback.class);
                    // The callback only logs the result, and neither success nor failure changes
                    // any state here.
                    fetchInAppsMethod.invoke(sInstance,
                            new com.clevertap.android.sdk.inapp.callbacks.FetchInAppsCallback() {
                                @Override
                                public void onInAppsFetched(boolean success) {
                                    Log.d(TAG, "CleverTap fetchInApps completed: " + success);
                                }
                            });
                    Log.d(TAG, "CleverTap fetchInApps called");
                } catch (Exception e) {
                    Log.d(TAG, "CleverTap fetchInApps not available: " + e.getMessage());
                }

            } catch (Exception e) {
                Log.e(TAG, "Error resuming CleverTap in-app notifications", e);
            }
        }
    }

    /**
     * Resume in-app notifications
     */
    public static void resumeInAppNotifications() {
        // This call is not wrapped in a try, so SDK exceptions reach the caller, unlike in
        // resumeAndFetchInApps and suspendInAppNotifications.
        if (sInstance != null) {
            sInstance.resumeInAppNotifications();
            Log.d(TAG, "CleverTap in-app notifications resumed");
        } else {
            Log.w(TAG, "CleverTap instance is null; cannot resume in-app notifications");
        }
    }

    /**
     * A failed save is logged and does not stop onTokenRefresh from going on to register the
     * token.
     */
    private static void saveFcmToken(Context context, String token) {
        try {
            LanravoPreferences prefs = LanravoPreferences.instance(context);
            if (prefs != null) {
                prefs.setSetting(PREF_KEY_CT_FCM_TOKEN, token);
                Log.d(TAG, "Saved FCM token for CleverTap");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save FCM token for CleverTap", e);
        }
    }

    /**
     * Called from initCleverTap right after sInstance is set. The properties are event_timestamp
     * in epoch milliseconds followed by the app, game and balance fields, each helper adding only
     * what it can read.
     */
    private static void sendAppLaunchEvent(Context context) {
        // Only track if CleverTap instance has been initialized (tracker was started)
        if (sInstance == null) {
            ContraUtils.log(TAG, "w",
                    "CleverTap tracker not started, skipping app_launch event");
            return;
        }

        try {
            // Each helper catches its own errors, so a missing source removes only its keys and
            // the event still sends.
            HashMap<String, Object> eventProperties = new HashMap<>();

            // Add timestamp
            eventProperties.put("event_timestamp", System.currentTimeMillis());

            // Add App Information
            addAppInfo(context, eventProperties);
            
            // Add Game Information
            addGameInfo(context, eventProperties);
            
            // Add User Balance Information
            addUserBalances(context, eventProperties);

            // Track the event with properties using sInstance directly
            sInstance.pushEvent("app_launch", eventProperties);

            ContraUtils.log(TAG, "d", "CleverTap app_launch event sent with properties: " + eventProperties);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", "Failed to send CleverTap app_launch event: " + e.getMessage());
        }
    }

    /**
     * Sends a charged event whose Amount is preFEE and whose Currency is toCurrency, with a single
     * item {Deposit: 1}. Example: preFEE 25.0 and "USD" produce charge details {Amount=25.0,
     * Currency=USD} and items [{Deposit=1}].
     */
    public static void sendDepositEvent(String amount, double preFEE, String toCurrency, Context context) {
        // With no instance, the event is dropped without any log line.
        if (sInstance != null) {
            try {
                HashMap<String, Object> chargeDetails = new HashMap<>();
                chargeDetails.put("Amount", preFEE);
                chargeDetails.put("Currency", toCurrency);
                // Create Items array with Deposit
                HashMap<String, Object> purchase1 = new HashMap<>();
                purchase1.put("Deposit", 1);
                ArrayList<HashMap<String, Object>> items = new ArrayList<>();
                items.add(purchase1);
                //Track the charged event
                sInstance.pushChargedEvent(chargeDetails, items);
            } catch (Exception e) {
                Log.e(TAG, "Error sending deposit event", e);
            }
        }
    }

    /**
     * Send event with properties to CleverTap
     */
    public static void sendEvent(String eventName, Map<String, Object> eventProperties, Context context) {
        if (sInstance != null) {
            try {
                // The properties are copied into a new map, so the added timestamp never changes
                // the caller's map.
                HashMap<String, Object> properties = new HashMap<>();

                // Add event properties if provided
                if (eventProperties != null) {
                    properties.putAll(eventProperties);
                }

                // Add timestamp if not already present
                if (!properties.containsKey("timestamp")) {
                    properties.put("timestamp", System.currentTimeMillis());
                }

                sInstance.pushEvent(eventName, properties);

            } catch (Exception e) {
                Log.e(TAG, "Error sending event", e);
            }
        }
    }

    /**
     * Set multi-values for a specific key
     * Only runs if CleverTap is actually started (instance != null)
     */
    public static void setMultiValuesForKey(String key, ArrayList<String> values) {
        try {
            // Uses the same guards as addMultiValuesForKey, so an empty list is passed through.
            if (sInstance != null && key != null && !key.isEmpty() && values != null) {
                sInstance.setMultiValuesForKey(key, values);
                Log.d(TAG, "setMultiValuesForKey: " + key + " with " + values.size() + " values");
            } else {
                Log.w(TAG, "setMultiValuesForKey - instance is null or key/values is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting multi-values for key: " + key, e);
        }
    }

    /**
     * Set up the in-app notification button listener
     */
    private static void setupInAppListenersIfNeeded(Context context) {
        // The listener is replaced on every call. Callers must make sure sInstance is non-null,
        // which getCleverTapInstance checks before calling this.
        try {
            // Create and set button click listener
            CleverTapInAppNotificationListener buttonListener = new CleverTapInAppNotificationListener(context);
            sInstance.setInAppNotificationButtonListener(buttonListener);
            Log.d(TAG, "CleverTap in-app notification button listener ensured");
            Log.d(TAG, "CleverTap button listener ensured instance: " + buttonListener);
        } catch (Exception e) {
            Log.e(TAG, "Error setting up in-app button listener", e);
        }
    }

    /**
     * Suspend in-app notifications
     */
    public static void suspendInAppNotifications() {
        // SDK exceptions are caught and logged here, unlike in resumeInAppNotifications.
        if (sInstance != null) {
            try {
                sInstance.suspendInAppNotifications();
                Log.d(TAG, "CleverTap in-app notifications suspended");
            } catch (Exception e) {
                Log.e(TAG, "Error suspending CleverTap in-app notifications", e);
            }
        } else {
            Log.w(TAG, "CleverTap instance is null; cannot suspend in-app notifications");
        }
    }

    /**
     * Overload for sending a single string value event
     */
    public static void sendEvent(String eventName, String value, Context context) {
        // A null or empty value sends the event with only the timestamp that the map overload
        // adds. Example: sendEvent("x", "abc", ctx) sends {value=abc, timestamp=<now>}.
        HashMap<String, Object> eventProperties = new HashMap<>();
        if (value != null && !value.isEmpty()) {
            eventProperties.put("value", value);
        }
        sendEvent(eventName, eventProperties, context);
    }

    /**
     * Overload for tracker.initTracker (no settings)
     */
    public static void initTracker(Context context) {
        // Do not initialize CleverTap SDK here. We need server config
        // (clevertap_app_id/auth) first. The proper initialization happens in
        // initTracker(Context, SettingCell[], ...).
        Log.d(TAG, "CleverTap initialization deferred until settings are available");
    }
}

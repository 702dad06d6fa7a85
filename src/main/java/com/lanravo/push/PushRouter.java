package com.lanravo.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravo.Lanravo;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.PushUtils;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes each incoming push message either to the running Lanravo interface or to the system tray.
 * The choice depends on whether a match is in progress and on which activity is in the foreground.
 */
public class PushRouter {
    public static final Bus PUSH_MESSAGE_BUS = new Bus();
    public static final String EXTRA_PUSH_MSG_BUNDLE = "pushMessageBundle";
    private static final String TAG = "PushRouter";
    private static final String DID_RECEIVE_NOTIFICATION_OTA = "DidReceiveNotification";
    private static final ActivityLifecycleMonitor LIFECYCLE_MONITOR = new ActivityLifecycleMonitor();
    private static final AtomicInteger IDS = new AtomicInteger(0);
    /**
     * Request code for each tray PendingIntent. It is bumped after every use, so equal intents do
     * not share one PendingIntent. Without that, FLAG_UPDATE_CURRENT would overwrite an earlier
     * notification's extras with the newest message.
     */
    private static int UNIQUE_REQUEST_CODE = 0;
    private NotificationChannel mChannel;
    private static final String CHANNEL_ID = "lanravoNotification";
    private static final String CHANNEL_NAME = "lanravo notifications";
    /**
     * Shared Prefs needed internally for user settings
     */
    private LanravoPreferences mPrefs;
    private final Context context;

    public PushRouter(Context context) {
        this.context = context;
        this.mPrefs = LanravoPreferences.instance(context);
    }

    /**
     * Display a system notification using the given {@link PushMessage}, using a notification
     * channel on Android 8.0 and up.
     *
     * @param pushMessage that needs to be displayed as a notification
     */
    private void displayNotification(PushMessage pushMessage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (Api 26) and up:
            systemNotificationWithChannelId(pushMessage);
        } else {
            // Below Android 8.0:
            systemNotification(pushMessage);
        }
    }

    /**
     * Creates a unique integer for the time using System.currentTimeMillis
     *
     * @return Unique Number
     */
    private int getUniqueInt() {
        // Keeps the low 28 bits of the clock, so the result is never negative and wraps about
        // every 74.6 hours. For example, 0x123456789 ms gives 0x3456789.
        return (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    private NotificationManager initializeNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created at most once per PushRouter instance. After that, mChannel stays
        // set and later calls only return the manager. The manager may be null if the service is
        // unavailable.
        if (notificationManager != null &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                mChannel == null) {
            // Create a NotificationChannel
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        return notificationManager;
    }

    private void processNotificationOTA(PushMessage pushMessage) {
        if (pushMessage != null) {
            HomeActivity.emitRCTDeviceEvent(DID_RECEIVE_NOTIFICATION_OTA, pushMessage.toStringForOTA());
        }
    }

    /**
     * Register the activity lifecycle monitor, removing any earlier registration first.
     */
    public static void registerLifeCycleMonitor(Context context) {
        // Unregistering first means repeated calls leave one registration, not a duplicate that
        // would receive every callback twice. A failure here is logged and does not stop the
        // registration below.
        try {
            ((Application) context.getApplicationContext())
                    .unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to unregister lifecycle callbacks!");
        }

        try {
            ((Application) context.getApplicationContext())
                    .registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    /**
     * Convenience method based on the state of the Lanravo lifecycles.
     *
     * @return whether an activity is active and the home screen is the active one
     */
    public static boolean shouldInteractWithLanravoInterface() {
        // True only when at least one activity is active and the home screen is the active one.
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
            return false;
        } else if (LIFECYCLE_MONITOR.isHomeActive()) {
            return true;
        }
        return false;
    }

    /**
     * Display a system notification using the given {@link PushMessage}.
     * Long messages are shown with an expandable big text style.
     *
     * @param pushMessage that needs to be displayed as a notification
     */
    private void systemNotification(PushMessage pushMessage) {
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(pushMessage.title)
                        .setContentText(pushMessage.message)
                                //Set large icon, size up to 64dp
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushMessage.icon))
                                // Set small icon, must be a unique one
                        .setSmallIcon(pushMessage.smallIcon)
                                // Removes the notification once it's been opened by the user
                        .setAutoCancel(true)
                                // Set channel ID
                        .setChannelId(CHANNEL_ID);

        // Messages of 45 characters or more get the expandable big text style so they are not cut
        // to one line.
        if (pushMessage.message.length() >= 45) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.message));
        }

        //Log notification details:
        ContraUtils.log(
                TAG, "d", String.format("Notification details -> Icon: %s | Small Icon: %s | Title: %s | Text: %s",
                        pushMessage.icon, pushMessage.smallIcon,
                        pushMessage.title, pushMessage.message));

        // Pass all the deeplink data to extras, so that we can trigger the deeplink from the system tray:
        final Intent redirectIntent = new Intent(context, DeepLinkDispatcherActivity.class);
        redirectIntent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);
        redirectIntent.putExtra(PushRouter.EXTRA_PUSH_MSG_BUNDLE, pushMessage.wrapInBundle());

        // SINGLE_TOP reuses the dispatcher if it is already on top instead of stacking another
        // instance.
        redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is used once and then incremented, so this notification keeps its own
        // bundle.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, UNIQUE_REQUEST_CODE,
                redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        UNIQUE_REQUEST_CODE++;

        // Set the content to open a deeplink on TAP from the system tray
        builder.setContentIntent(contentIntent);

        // Ids count up from 0 per process, so each message adds a tray entry rather than replacing
        // the previous one.
        NotificationManagerCompat.from(context).notify(IDS.getAndIncrement(), builder.build());
    }

    /**
     * Display a system notification using the wrapper buildNotification method for building the
     * notification object, posted on the Lanravo notification channel.
     *
     * @param pushMessage to be delivered
     */
    private void systemNotificationWithChannelId(final PushMessage pushMessage) {
        // The clock value is never negative, so the id is at least 1 and at most 2^28.
        final int id = getUniqueInt() + 1;
        final Notification notification = PushUtils.buildNotification(context, pushMessage,
                DeepLinkDispatcherActivity.class, UNIQUE_REQUEST_CODE, CHANNEL_ID);
        UNIQUE_REQUEST_CODE++;
        // On Android 8.0 and up the channel must exist before posting, or the notification is not
        // shown.
        NotificationManager notificationManager = initializeNotificationChannel();

        notificationManager.notify(id, notification);
    }

    /**
     * Update the home screen badge with the badge count of the message.
     */
    private void updateHomeScreenBadge(PushMessage pushMessage) {
        // A negative badge count leaves the launcher badge untouched.
        if (pushMessage.badgeCount >= 0) {
            ApplicationBadgeManager.setAppBadgeCount(context.getApplicationContext(),
                    pushMessage.badgeCount);
        }
    }

    /**
     * The definitive routing logic to determine where and how to display and/or dispatch a PushNotification.
     */
    void routePushMessage(PushMessage pushMessage) {
        // Order matters. A running match always takes the OTA path, so nothing reaches the tray
        // mid-match. With no active activity the message goes only to the tray. With home active
        // it goes only to the interface. Any other foreground activity saves it and also shows it.
        // Exceptions are logged and swallowed.
        try {
            // The launcher badge takes the count the push carries, whichever way it is shown.
            updateHomeScreenBadge(pushMessage);
            if (Lanravo.isMatchInProgress()) {
                processNotificationOTA(pushMessage);
                return;
            }
            if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
                displayNotification(pushMessage);
            } else if (LIFECYCLE_MONITOR.isHomeActive()) {
                processNotificationOTA(pushMessage);
                // HomeActivity subscribes on the main thread (Otto's default), so the message is
                // handed over there; its controller shows it as an in-app banner.
                new Handler(Looper.getMainLooper()).post(() -> PUSH_MESSAGE_BUS.post(pushMessage));
            } else {
                mPrefs.savePushMessage(pushMessage);
                displayNotification(pushMessage);
            }
        } catch (Exception x) {
            ContraUtils.log(TAG, "e", x, "Error on routePushMessage");
        }
    }
}

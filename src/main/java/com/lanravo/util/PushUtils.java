/*
 * Turns a PushMessage into a notification for the given channel. Tapping it opens the given
 * activity with the message packed into a bundle and a local-notification flag. Longer messages
 * get an expandable big-text layout.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.lanravo.push.PushMessage;

public class PushUtils {

    public static Notification buildNotification(Context context, PushMessage pushMessage, Class activity, int requestCode, String channelID) {
        Intent serviceIntent = new Intent(context, activity);
        serviceIntent.putExtra("LANRAVO_LOCAL_NOTIFICATION", true);
        serviceIntent.putExtra("pushMessageBundle", pushMessage.wrapInBundle());
        // SINGLE_TOP reuses an activity already at the top, and NEW_TASK allows starting from a
        // non-activity context.
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // With FLAG_UPDATE_CURRENT, a pending intent with the same request code and target has its
        // extras replaced, so callers must vary requestCode to keep separate notifications
        // distinct. FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions
        // require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(pushMessage.smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushMessage.icon))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.message);
        // Messages of 45 characters or more switch to BigTextStyle; for example, a 44-character
        // message stays a single collapsed line.
        if (pushMessage.message.length() >= 45){
            builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(pushMessage.title).bigText(pushMessage.message));
        }

        return builder.build();
    }

    /**
     * Builds an auto-cancelling notification with no content.
     */
    public static Notification buildEmptyNotification(Context context, String channelID){
        return new NotificationCompat.Builder(context, channelID)
                .setAutoCancel(true)
                .build();
    }
}

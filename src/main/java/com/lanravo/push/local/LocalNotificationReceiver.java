/*
 * On each alarm broadcast, builds and posts a reminder telling the user how many minutes remain to
 * finish their match. The count comes from stored settings under the key that
 * LocalNotificationService defines, and the intent's contents are never read. The reminder uses
 * the app's icon, opens HomeActivity when tapped, and goes on the high-importance
 * "lanravoNotification" channel, which is created first.
 */
package com.lanravo.push.local;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Broadcast receiver that will receive the system alarm for local notifications from Lanravo, and
 * fire a local push notification to the user.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * Static, so successive reminders in one process get IDs 0, 1, 2 and so on, and they stack
     * rather than replace each other. The count restarts when the process does.
     */
    private final static AtomicInteger IDS = new AtomicInteger(0);

    @Override
    public void onReceive(Context context, Intent intent) {

        LanravoPreferences prefs = LanravoPreferences.instance(context);
        // Read when the alarm fires, so the text shows whatever value is stored at that moment,
        // not the value stored when the alarm was scheduled.
        String remaining = prefs.getSettings().get(LocalNotificationService.LOCAL_NOTIF_TIME_ABORT);
        String unfinished = String.format("You have %s minutes left to complete your match", remaining);
        String title = context.getApplicationInfo().name;
        Bitmap largeIcon = AppUtils.getBitmapFromDrawable(context.
                getPackageManager().
                getApplicationIcon(context.getApplicationInfo()));

        final Intent redirectIntent = new Intent(context, HomeActivity.class);
        // The fixed request code 7 together with FLAG_UPDATE_CURRENT means every reminder shares
        // one PendingIntent, so all of them open the same HomeActivity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 7, redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Android 8+ drops a notification without a channel: the reminder goes on the SDK's
        // notification channel, created here as PushRouter creates it.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
                "lanravoNotification", NotificationManagerCompat.IMPORTANCE_HIGH).setName("lanravo notifications").build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "lanravoNotification")
                    .setContentTitle(unfinished)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(unfinished))
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify(IDS.getAndIncrement(), notification);
    }
}

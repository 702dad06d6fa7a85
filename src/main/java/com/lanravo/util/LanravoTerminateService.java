/*
 * A started service that puts itself in the foreground while a game runs and reacts when the user
 * swipes the app's task away. Each start with an intent creates a low-importance channel and shows
 * a notification that reopens the host app's launch activity, then asks to be restarted if killed.
 * A restart after process death arrives with a null intent and stops the service at once. When the
 * task is removed, it calls onTerminate on the shared AbortObserver and then always stops itself.
 * Binding is not supported.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lanravo.R;

import java.util.Objects;

public class LanravoTerminateService extends Service {
    private static final String TAG = "LanravoSentinelService";
    /**
     * Used for both the normal notification and the empty fallback one, so both land on the
     * channel created in setupForegroundService.
     */
    private static final String CHANNEL_ID = "LanravoAbortSentinelService";
    private static final String CHANNEL_NAME = "Lanravo In-Game Abort Sentinel Service Channel";

    /**
     * Shared by the null-intent restart and task removal; on API 26 and up it first removes the
     * foreground notification, then ends the service.
     */
    private void cleanupAndStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Does nothing below API 26, where the service runs as a plain started service with no
     * notification or channel.
     */
    private void setupForegroundService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );

        notificationChannel.setVibrationPattern(null);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        /**An Android Service must call startForeground() with a notification to show that the app is active.
         * If building that notification fails, an empty notification is used instead.
         */
        int notificationId = (int) ((System.currentTimeMillis() & 0x00FFFFFFL)) + 1;
        try {
            String packageName = getApplicationContext().getPackageName();
            int applicationIcon = getPackageManager().getApplicationInfo(packageName, 0).icon;
            // requireNonNull throws NullPointerException when the package has no launch intent,
            // which sends control to the fallback below.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(packageName))
                            .setPackage(null)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                    PendingIntent.FLAG_IMMUTABLE
            );

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.skz_game_in_progress_notification_title))
                    .setContentText(getString(R.string.skz_game_in_progress_notification_text))
                    .setSmallIcon(applicationIcon)
                    .setContentIntent(pendingIntent)
                    .build();

            // The id keeps the low 24 bits of the current time plus one, so it ranges from 1 to
            // 16777216 and is never zero; for example, low bits of 0 give id 1. On API 29 and up
            // the foreground type data sync is passed as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(notificationId, notification);
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // Only the message is logged. startForeground is still called with an empty
            // notification so the service still enters the foreground.
            ContraUtils.log(TAG, "e", e.getMessage());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, PushUtils.buildEmptyNotification(this, CHANNEL_ID),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(notificationId, PushUtils.buildEmptyNotification(this, CHANNEL_ID));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContraUtils.log(TAG, "d", "onCreate");
    }

    @Override
    public void onDestroy() {
        ContraUtils.log(TAG, "d", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ContraUtils.log(TAG, "d", "onStartCommand");
        // When START_STICKY restarts after process death, intent is null; stop in that case.
        if (intent == null) {
            cleanupAndStop();
            return START_NOT_STICKY;
        }

        // START_STICKY lets the system restart the service after it is killed; that restart comes
        // with a null intent and is stopped by the branch above.
        setupForegroundService();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        try {
            ContraUtils.log(TAG, "d", "onTaskRemoved");
            // The shared observer: the one the match started observing, with its ids.
            final AbortObserver abortObserver = AbortObserver.getInstance();
            // Tells the shared observer, started by the match with its ids, that the app is being
            // terminated.
            abortObserver.onTerminate();
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error on LanravoTerminateService.onTaskRemoved");
        } finally {
            // In finally, so the service stops even when the observer throws.
            cleanupAndStop();
        }
    }
}

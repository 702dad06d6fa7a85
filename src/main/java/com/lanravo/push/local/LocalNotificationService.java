/*
 * Schedules a one-shot wake-up alarm that broadcasts to LocalNotificationReceiver after a given
 * number of seconds; the receiver then posts the match reminder. One PendingIntent, built per
 * instance with request code LOCAL_ALARM, is reused for every schedule.
 */
package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanravo.storage.LanravoPreferences;

import java.util.Calendar;

/**
 * Schedules local notifications.
 */
public class LocalNotificationService {
    private Context mContext;
    private PendingIntent mAlarmSender;
    public static final int LOCAL_ALARM = 10001;
    public static final String LOCAL_NOTIF_TIME_ABORT = "local.notification.abort.time.remaining";

    public LocalNotificationService(Context context) {
        mContext = context;
        // The same request code and target yield a matching PendingIntent in every instance, so
        // setting a new alarm replaces any earlier pending one instead of adding a second.
        mAlarmSender = PendingIntent.getBroadcast(
                context,
                LOCAL_ALARM,
                new Intent(mContext, LocalNotificationReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules a local notification to remind the user that they are currently in a match.
     */
    public void scheduleUnfinishedGameNotification(int seconds) {
        LanravoPreferences prefs = LanravoPreferences.instance(mContext);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmSender);
    }
}

/*
 * Checks the reminder JS schedules when a player leaves a match. setUp opens home and asks
 * LanravoModule for a reminder in 120 seconds, which places an alarm. One test fires that alarm,
 * checks the posted notification and taps it to reach home; the other cancels the reminder and
 * expects no alarm left.
 */
package com.lanravo.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.testing.SdkSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The "unfinished game" reminder JS schedules when a player leaves a match
 * (LanravoModule.scheduleUnfinishedGameNotification), and its cancel when the player is back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnfinishedGameNotificationTest {
    private SdkSession sdk;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.launchToHome();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The argument is a delay in seconds, and the test below expects the alarm to fire about
        // 120 seconds after scheduling.
        new LanravoModule(new ReactApplicationContext(app)).scheduleUnfinishedGameNotification(120);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void reminderGoesOffAsANotificationThatOpensHome() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Converts the time left before the alarm from milliseconds to seconds, for example 120000
        // ms left gives 120.
        long inSeconds = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000;
        // The 5-second margin absorbs the time that passes between scheduling in setUp and this
        // check.
        assertEquals(120, inSeconds, 5);

        // Sending the alarm's PendingIntent runs what the alarm would run when it fires; the
        // looper is then idled so the posted work finishes.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // posted on a channel that exists: Android 8+ drops a notification without one
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId()));
        posted.get(0).contentIntent.send();
        // The notification's tap intent must start HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesTheScheduledReminder() {
        // The cancel goes through LanravoControlCenter with the home activity, not through JS, and
        // it must remove the alarm that setUp scheduled.
        LanravoControlCenter.get().cancelUnfinishedGameNotification(sdk.home.get());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

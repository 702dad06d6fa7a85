package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.SdkSession;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's watch on the player leaving the app (registered when the SDK starts): the home
 * screen's JS leaves a "sync" notification to show once the player is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBackgroundMonitorTest {
    private SdkSession sdk;

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void syncNotificationIsShownOnceThePlayerLeavesTheApp() throws Exception {
        sdk = SdkSession.newProcess();
        // a new process: nothing is registered on its application yet
        ReflectionHelpers.setStaticField(LanravoApplicationDelegate.class, "activityLifecycleMonitorRegistered", false);
        // the game opens Lanravo; each screen is stopped once the next one is in front, as Android does
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        Lanravo.launch(game.get());
        Intent toLoading = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        game.pause();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup();
        game.stop();
        Intent toHome = sdk.nextActivity(loading.get());
        loading.pause();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        loading.stop();
        ReactBridgeHarness bridge = ReactBridgeHarness.over(sdk.server, home.get());
        bridge.call("LanravoModule", "setLocalNotificationListener", "Match synced", "Your score is in");

        home.pause().stop();

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Match synced", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your score is in", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}

/*
 * Checks that opening the SDK's home screen with unclaimed trophies stored sends that count two
 * ways: to the server, as a PATCH of the user's notification count, and to the launcher, as a
 * badge broadcast aimed at the game's launcher icon. Before the home screen opens, the test
 * registers three things with Robolectric's package manager. The first is a launcher filter for
 * the game activity. The others are a home activity and a badge receiver in a separate package, so
 * the SDK can find both an icon to badge and a launcher package to address.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

/** The app icon's badge: what waits for the player on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBadgeManagerTest {
    /**
     * Action of the badge broadcast; the receiver registered below filters on it, and the loop at
     * the end picks the sent intent by it.
     */
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * When the home screen shows, the badge is set to what waits for the player (here two
     * unclaimed trophies): the launcher is told, and so is the server.
     */
    @Test
    public void homeScreenSetsTheBadgeOnTheLauncherAndTheServer() throws Exception {
        // signIn yields a bridge whose toHome intent opens the home screen further down.
        bridge = ReactBridgeHarness.signIn();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // the game has a launcher icon; the phone's launcher takes badge broadcasts
        ComponentName game = new ComponentName(app, ExampleGameActivity.class);
        // The game activity needs a MAIN/LAUNCHER filter; the broadcast's class name extra is
        // later asserted to be this activity.
        IntentFilter launcherIcon = new IntentFilter(Intent.ACTION_MAIN);
        launcherIcon.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcherIcon);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        packages.addActivityIfNotPresent(launcher);
        // A HOME/DEFAULT activity is what marks its package as the launcher; the broadcast's
        // target package is asserted to be this one.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        packages.addReceiverIfNotPresent(badges);
        packages.addIntentFilterForReceiver(badges, new IntentFilter(BADGE_COUNT_UPDATE));

        LanravoUserPreferences prefs = LanravoUserPreferences.instance(app);
        // The stored count the home screen reads; 2 is what both the PATCH body's count and the
        // broadcast's badge_count must carry.
        prefs.setUnclaimedTrophies(2);
        Robolectric.buildActivity(HomeActivity.class, bridge.toHome).setup();

        String countPath = "/v1/users/" + HomeScreens.userId() + "/notifications/count";
        // The home screen sends the PATCH asynchronously, so the test waits for it, then checks
        // the last one recorded in case several were sent.
        ReactBridgeHarness.runUntil(() -> !bridge.server.requests("PATCH", countPath).isEmpty());
        List<StandInServer.RecordedRequest> counts = bridge.server.requests("PATCH", countPath);
        assertEquals(2, JsonParser.parseString(counts.get(counts.size() - 1).body).getAsJsonObject().get("count").getAsInt());

        // The last matching broadcast wins; if none was sent, badge stays null and the first
        // getIntExtra throws.
        Intent badge = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_COUNT_UPDATE.equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(ExampleGameActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals("com.example.launcher", badge.getPackage());
    }
}

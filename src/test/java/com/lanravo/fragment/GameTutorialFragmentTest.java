/*
 * Checks that handing a match over from JS shows the tournament's tutorial before the game starts.
 * The test adds a tutorial picture to tournament "2" on the harness's server and creates a match
 * through the JS API. It fetches the tournament and passes both to passControlToPublisherForJoin.
 * No game activity may start until OK is tapped, and OK must start ExampleGameActivity.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game tutorial shown before a tournament's first match. */
@RunWith(RobolectricTestRunner.class)
public class GameTutorialFragmentTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        // launch starts the fake server and the home activity that the bridge calls go through.
        bridge = ReactBridgeHarness.launch();
        // the host's merged manifest has Picasso's provider (Robolectric installs none)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    @After
    public void tearDown() {
        // Stops the harness so its server and activity do not leak into the next test.
        bridge.stop();
    }

    /** A tournament with a tutorial picture shows it when its match is handed over; OK starts the game. */
    @Test
    public void tournamentTutorialComesBeforeTheGameAndOkStartsIt() throws Exception {
        // The picture must be set before the GET below, so the tournament handed over carries
        // tutorial_image_url.
        bridge.server.tournaments().get("2").addProperty("tutorial_image_url", bridge.server.url() + "/tutorial.png");
        String userId = LanravoUserPreferences.instance(bridge.activity).getUser().getId();
        ReadableMap match = bridge.jsApi("POST", "/v1/users/" + userId + "/matches", "{\"tournament\":\"2\"}");
        ReadableMap tournament = bridge.jsApi("GET", "/v1/tournaments/2", null);
        HomeActivity home = (HomeActivity) bridge.activity;
        // Clears activities started so far, so the checks below see only what the handover and OK
        // start.
        shadowOf(home.getApplication()).clearNextStartedActivities();

        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin", tournament, match);

        GameTutorialFragment tutorial = HomeScreens.shown(home, GameTutorialFragment.class);
        // While the tutorial shows, no game activity may have been started.
        assertNull(shadowOf(home).peekNextStartedActivity());
        HomeScreens.tap(tutorial.getView().findViewById(R.id.ok_button));
        // The game may start only after further main-loop work, so the test polls before reading
        // the intent.
        HomeScreens.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), game.getComponent().getClassName());
    }
}

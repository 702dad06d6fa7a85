/*
 * Covers the SDK handing a joined match from its home screen to the host's game activity, and
 * leaving the SDK for the game's exit activity. Each test launches a bridge over the home screen
 * and writes any manifest setting it needs straight into the package info's meta-data bundle. It
 * then triggers the hand-off or the exit through a JS module call and reads the started intent
 * from the home activity's shadow. The replay test adds a screen-capture consent round trip before
 * the game starts. tearDown stops any replay first, since ReplayUtil keeps its video source in a
 * static field that outlives a test.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.Match;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.StandInMatches;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The hand-off to the host's game activity and the way back to the game when the player leaves. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        ReplayUtil.stopReplay();
        bridge.stop();
    }

    /** The host's manifest meta-data, as the package manager returns it. */
    private static Bundle hostMetaData() {
        // Returns the mutable bundle inside the package info, so a putString on it changes what
        // the SDK reads as manifest meta-data for the rest of the test.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    /** A landscape game gets the match, marked transient and to be shown in landscape. */
    @Test
    public void matchIsHandedToTheGameActivityWithItsData() throws Exception {
        bridge = ReactBridgeHarness.launch();
        // Set before the hand-off; the value landscape is what the LANDSCAPE_GAME_ORIENTATION
        // extra asserted below must reflect.
        hostMetaData().putString("lanravo_orientation", "landscape");
        JsonObject match = StandInMatches.join(bridge.server, "1");

        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        // The hand-off runs asynchronously, so the test waits until an activity start is recorded
        // before taking it.
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);

        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), toGame.getComponent().getClassName());
        // The match travels as a Parcelable Match under the MATCH_DATA key; only its id is
        // compared with the joined match.
        Match handed = toGame.getParcelableExtra("com.lanravo.sdk.MATCH_DATA");
        assertEquals(match.get("id").getAsString(), handed.getId());
        assertTrue(toGame.getBooleanExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", false));
        assertTrue(toGame.getBooleanExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", false));
        // The home screen finishes itself once it has handed over control.
        assertTrue(bridge.activity.isFinishing());
    }

    /**
     * A match that records its replay first asks the player for the screen-capture consent; once
     * given, the game gets the match and the replay records with that consent.
     */
    @Test
    public void matchRecordingItsReplayAsksForTheScreenCaptureConsentFirst() throws Exception {
        bridge = ReactBridgeHarness.launch(server -> server.setReplaySettings(JsonParser.parseString(
                "{\"bit_rate\":2000000,\"frame_rate\":30,\"host\":\"replays.test\",\"port\":\"1935\"}").getAsJsonObject()));
        // The replay settings come from the server during launch; the test waits until they are
        // stored in preferences before joining a match.
        ReactBridgeHarness.runUntil(() -> LanravoPreferences.instance(bridge.activity).getReplaySettings() != null);
        JsonObject match = StandInMatches.join(bridge.server, "1");
        // record_replay on the match is what makes the hand-off ask for consent first instead of
        // starting the game at once.
        match.addProperty("record_replay", true);

        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        // Consent is requested with startActivityForResult, so the for-result queue is watched
        // here, not the plain one.
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(bridge.activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.SCREEN_RECORDING_PERMISSION_CODE, consent.requestCode);
        MediaProjectionManager projection = (MediaProjectionManager) bridge.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // filterEquals compares action, data, type, class, package and categories but not extras,
        // so the consent intent only has to match the system capture intent in those.
        assertTrue(consent.intent.filterEquals(projection.createScreenCaptureIntent()));
        Intent given = new Intent();
        // Returning RESULT_OK with this data intent is the player giving consent; the same object
        // is expected inside the replay's video source below.
        shadowOf(bridge.activity).receiveResult(consent.intent, Activity.RESULT_OK, given);

        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        assertEquals(ExampleGameActivity.class.getName(),
                shadowOf(bridge.activity).getNextStartedActivity().getComponent().getClassName());
        // Recording starts around the game's launch, so the test waits for the static video source
        // to exist and then requires its mData to be the very intent returned with the consent.
        ReactBridgeHarness.runUntil(() -> ReflectionHelpers.getStaticField(ReplayUtil.class, "sVideoSource") != null);
        assertSame(given, ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ReplayUtil.class, "sVideoSource"), "mData"));
    }

    /**
     * Leaving the SDK from its home screen opens the game's exit activity (named in the manifest
     * relative to the game's package) and closes the SDK.
     */
    @Test
    public void leavingTheSdkOpensTheGamesExitActivity() throws Exception {
        bridge = ReactBridgeHarness.launch();
        String host = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data names the exit activity relative to the host package, so the package
        // prefix is cut off; for a host package com.lanravo this leaves
        // .example.ExampleGameActivity.
        String relativeName = ExampleGameActivity.class.getName().substring(host.length());
        hostMetaData().putString("lanravo_exit_activity", relativeName);

        bridge.call("LanravoModule", "exitLanravo");
        // Idling the main looper runs whatever exitLanravo queued there before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent toExit = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), toExit.getComponent().getClassName());
        // The exit intent carries EXIT_MATCH as true, unlike the match hand-off.
        assertTrue(toExit.getBooleanExtra("com.lanravo.sdk.EXIT_MATCH", false));
        assertTrue(bridge.activity.isFinishing());
    }
}

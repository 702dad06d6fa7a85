/*
 * Runs a full match round trip under Robolectric. The home screen's JS side hands a joined
 * tournament match to native code, and the host game activity opens for that match and reports a
 * score through the SDK. The test then checks the score report the server received and the return
 * to home. Every wait goes through runUntil, so the asynchronous network and main-looper work
 * finishes before each assertion.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.StandInMatches;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanravoActivityTest {
    /**
     * Holds the launched home activity and its server, and tearDown stops it after the test.
     */
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void gameStartedForAMatchReportsItsScore() throws Exception {
        bridge = ReactBridgeHarness.launch();
        // the home screen's JS joins a tournament and hands the match over to the native side
        JsonObject match = StandInMatches.join(bridge.server, "1");
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();

        // the host game (a LanravoActivity) started for the match
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup().get();
        // the game's view is drawn off screen and mirrored into a surface view in its place
        ViewGroup holder = (ViewGroup) ((ViewGroup) game.findViewByIdInternal(android.R.id.content)).getChildAt(0);
        assertTrue(holder.getChildAt(0) instanceof SurfaceView);
        String matchId = match.get("id").getAsString();
        assertEquals(matchId, Lanravo.getMatchInfo(game).getId());
        // Reports with the id read from the game's own match info, which the assertion above has
        // tied to the joined match.
        Lanravo.displayTournamentResultsWithScore(game, BigDecimal.valueOf(3), matchId);

        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        JsonObject report = bridge.server.scores().get(0);
        assertEquals(matchId, report.get("match_id").getAsString());
        assertEquals(match.getAsJsonArray("players").get(0).getAsJsonObject().get("id").getAsString(),
                report.get("player_id").getAsString());
        assertEquals(3, report.get("score").getAsInt());
        assertEquals("FINISHED", report.get("state").getAsString());
        // then the player is back on the home screen's results and the match is over
        ReactBridgeHarness.runUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        // Results come back through the game starting HomeActivity for a result, after which the
        // SDK no longer reports a match in progress.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(Lanravo.isMatchInProgress());
    }
}

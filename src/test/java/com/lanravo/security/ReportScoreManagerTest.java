package com.lanravo.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.RequestSignature;
import com.lanravo.testing.StandInMatches;
import com.lanravo.util.AbortSentinelFile;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportScoreManagerTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * The score report is signed over "match:tournament:player:score:hash", the score rounded to
     * two places half up and the hash the home screen's JS stored; the signature goes in the
     * Lanravo-App-Token-Extended header.
     */
    @Test
    public void scoreReportIsSignedOverTheMatchThePlayerAndTheRoundedScore() throws Exception {
        bridge = ReactBridgeHarness.launch();
        bridge.call("LanravoModule", "setDefaultTabUIColor", "9f2c-defaults");
        JsonObject match = StandInMatches.join(bridge.server, "1");
        // Handing the match to the publisher starts the game activity, so the test then waits for
        // that start intent.
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();
        // Building the game from the captured intent gives it the extras the SDK put there for
        // this match.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup().get();

        String matchId = match.get("id").getAsString();
        // 12.345 rounds half up to 12.35; half-even rounding would give 12.34, so the expected
        // text fixes the rounding mode.
        Lanravo.displayTournamentResultsWithScore(game, new BigDecimal("12.345"), matchId);

        // The report is posted asynchronously, so the test waits until the server has recorded
        // one.
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        JsonObject report = bridge.server.scores().get(0);
        // The tournament id is read as a long, so it appears as an integer such as 1 rather than
        // 1.0.
        String signed = matchId + ":" + match.get("tournament_id").getAsLong() + ":" + HomeScreens.userId() + ":12.35:9f2c-defaults";
        assertEquals(RequestSignature.of(signed), report.get("app_token").getAsString());
    }

    /** An abort that shows no retry dialog and fails on the network leaves no native dialog reported to JS. */
    @Test
    public void failedAbortWithoutDialogEndsThePosting() throws Exception {
        bridge = ReactBridgeHarness.launch();
        JsonObject match = StandInMatches.join(bridge.server, "1");
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        // With the server stopped, the abort's network call fails.
        bridge.server.stop();

        ReportScoreManager manager = LanravoApplicationDelegate.getReportScoreUtils();
        // The last argument is false: no retry dialog.
        manager.abortMatchWithState(bridge.activity, HomeScreens.userId(), match.get("id").getAsString(),
                AbortSentinelFile.MatchAbortType.INTENTIONAL_ABORT, false);

        // fails on timeout while the flag stays set
        ReactBridgeHarness.runUntil(() -> !manager.isPostingMatchScore());
    }
}

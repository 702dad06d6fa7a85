/*
 * Robolectric tests that drive the SDK's public Lanravo calls from a host game activity, with a
 * React bridge harness and a local test server behind them. Most tests begin with
 * startGameForAMatch. It launches the bridge with test-specific server adjustments and joins
 * tournament 1 through the server. It then hands the match to the native versus manager as home's
 * JavaScript would, and builds the game activity from the intent that call starts. The bridge,
 * game and matchId fields are set there and read by the tests and by tearDown; the last test signs
 * in without a match instead. Each outcome is checked against what the server recorded or against
 * the activities the game starts.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.StandInMatches;
import com.lanravo.tracking.EventIngestionService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The game's calls into the Lanravo API while the SDK has started it for a match (and outside one). */
@RunWith(RobolectricTestRunner.class)
public class LanravoMatchTest {
    /**
     * Assigned by every test, through launch or signIn, before tearDown stops it.
     */
    private ReactBridgeHarness bridge;
    private ExampleGameActivity game;
    /**
     * Id of the joined match as the server returned it; the score and heartbeat reports and the
     * return calls are compared against it.
     */
    private String matchId;

    @After
    public void tearDown() {
        // The ingestion endpoint is set through a static setter and only the metadata test changes
        // it, so resetting it here keeps it from carrying into later tests.
        EventIngestionService.setIngestionEndpointURL(null);
        bridge.stop();
    }

    /** Home's JS joins tournament 1 and hands the match over; the host game starts for it. */
    private JsonObject startGameForAMatch(java.util.function.Consumer<StandInServer> settings) throws Exception {
        // Hands the test's server adjustments to the harness, which launches the bridge together
        // with its server.
        bridge = ReactBridgeHarness.launch(settings);
        JsonObject match = StandInMatches.join(bridge.server, "1");
        // the game's rules of the tournament, as the server sends them with the match
        JsonObject rule = new JsonObject();
        rule.addProperty("name", "timeLimit");
        rule.addProperty("value", "60");
        com.google.gson.JsonArray rules = new com.google.gson.JsonArray();
        rules.add(rule);
        match.add("rules", rules);
        // Read before the hand-over, so later checks can compare server records with this id.
        matchId = match.get("id").getAsString();
        // Calls the native module the way home's JavaScript does, with the tournament and match
        // converted to bridge-readable maps; the game activity is started from this call, not
        // synchronously.
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        // The start is not immediate, so this waits until home has queued the game's intent; peek
        // leaves it in place for the next line to take.
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();
        // Building and setting up the game from that intent makes it the activity the SDK started
        // for this match.
        game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup().get();
        return match;
    }

    @Test
    public void gameReadsItsPlayerAndTheMatchsRules() throws Exception {
        // An empty consumer keeps the server's default settings.
        JsonObject match = startGameForAMatch(server -> { });
        // The first player of the joined match is the one this device plays as.
        JsonObject me = match.getAsJsonArray("players").get(0).getAsJsonObject();

        assertEquals(me.get("id").getAsString(), Lanravo.player(game).getId());
        // The rule added in startGameForAMatch, name timeLimit and value 60, comes back as a map
        // entry keyed by its name, with the value still a string.
        assertEquals("60", Lanravo.getMatchRules().get("timeLimit"));
        assertEquals(bridge.server.users().get(0).get("username").getAsString(), Lanravo.currentUserDisplayName(game));
    }

    @Test
    public void runningScoreGoesToTheServerAsAHeartbeat() throws Exception {
        // heartbeats switched on for every tournament (the stand-in's default sends them for cash ones only)
        startGameForAMatch(server -> server.settings().put("heartbeat.status", "ALL"));
        // One tap raises the running score to 1, the value the heartbeat must carry.
        game.findViewById(ExampleGameActivity.SCORE_BUTTON_ID).performClick();

        // Heartbeats reach the server asynchronously, so the test waits for the first one to be
        // recorded.
        ReactBridgeHarness.runUntil(() -> !bridge.server.heartbeats().isEmpty());
        JsonObject heartbeat = bridge.server.heartbeats().get(0);
        assertEquals(matchId, heartbeat.get("match_id").getAsString());
        assertEquals(1, heartbeat.get("score").getAsInt());
    }

    @Test
    public void scoreSubmittedWithoutLeavingReachesTheServerAndTheGameLeavesOnlyAfterIt() throws Exception {
        startGameForAMatch(server -> { });
        // Before a score is submitted, returnToLanravo refuses to leave the match and returns
        // false.
        assertFalse(Lanravo.returnToLanravo(game, matchId));

        // Set only by the success callback, which may run off the test thread, hence the atomic
        // flag.
        AtomicBoolean submitted = new AtomicBoolean();
        Lanravo.submitScore(game, BigDecimal.valueOf(6), matchId, new LanravoScoreCallback() {
            @Override
            public void success() {
                submitted.set(true);
            }

            @Override
            public void failure(Exception exception) {
            }
        });
        // Blocks until success has fired, so the server has recorded the score before it is read.
        ReactBridgeHarness.runUntil(submitted::get);
        JsonObject report = bridge.server.scores().get(0);
        assertEquals(matchId, report.get("match_id").getAsString());
        assertEquals(6, report.get("score").getAsInt());
        // A submitted score finishes the player's part of the match on the server.
        assertEquals("FINISHED", report.get("state").getAsString());
        // the game stays in the match until it leaves; then home shows the submitted score's results
        assertTrue(Lanravo.isMatchInProgress());
        assertTrue(Lanravo.returnToLanravo(game, matchId));

        // Home's JavaScript opens the results only after the DisplayMatchResults event, so waiting
        // for it orders the intent check after that.
        ReactBridgeHarness.runUntil(() -> !bridge.events("DisplayMatchResults").isEmpty());
        Intent results = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), results.getComponent().getClassName());
        // Compared by value only; the bot match expects the same 123, while leaving outside a
        // match expects 111.
        assertEquals(123, results.getIntExtra("plow_type", 0));
        // Leaving after the submission ends the match in progress.
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void botMatchReportCarriesTheBotsScoreAndReturnsToResults() throws Exception {
        startGameForAMatch(server -> { });
        // Player score 4 and bot score 2 go to the server in one report.
        Lanravo.reportScoreForBotMatch(game, BigDecimal.valueOf(4), BigDecimal.valueOf(2), matchId);

        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        JsonObject report = bridge.server.scores().get(0);
        assertEquals(4, report.get("score").getAsInt());
        assertEquals(2, report.get("bot_score").getAsInt());
        // The score reaching the server does not mean the results screen has started, so a second
        // wait covers that.
        ReactBridgeHarness.runUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent results = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(123, results.getIntExtra("plow_type", 0));
    }

    @Test
    public void abortWithoutAMatchIdEndsTheMatchAndReturnsToResults() throws Exception {
        startGameForAMatch(server -> { });
        // A null match id is accepted, and the abort still ends the current match.
        Lanravo.abortMatch(game, null);

        ReactBridgeHarness.runUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent results = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), results.getComponent().getClassName());
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void publishersMatchMetadataArrivesAtTheAnalyticsServer() throws Exception {
        // Sets the analytics batch size setting to 1, so the single metadata event does not wait
        // for other events before a batch goes out.
        startGameForAMatch(server -> server.settings().put("analytics.event.ingestion.batch.size", "1"));
        // Points ingestion at the test server, whose recorded batches received() searches;
        // tearDown resets it.
        EventIngestionService.setIngestionEndpointURL(bridge.server.url() + "/v1/events/ingest");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("level", "7");
        Lanravo.addMetadataForMatchInProgress(metadata, true);

        // Events arrive grouped in batches, so the wait uses received, which scans every batch.
        ReactBridgeHarness.runUntil(() -> received("PUBLISHER_METADATA") != null);
        assertEquals("7", received("PUBLISHER_METADATA").getAsJsonObject("attributes").get("level").getAsString());
    }

    @Test
    public void leavingTheGameOutsideAMatchOpensHome() throws Exception {
        // Signs in without joining a match, so the game below runs with no match in progress.
        bridge = ReactBridgeHarness.signIn();
        // Built without an intent from home, as a game that was started on its own.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        // Outside a match a null id is accepted and the call returns true.
        assertTrue(Lanravo.returnToLanravo(game, null));

        ReactBridgeHarness.runUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent home = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is opened with 111 here, not the 123 seen after a match.
        assertEquals(111, home.getIntExtra("plow_type", 0));
    }

    /**
     * Returns the first recorded event of the given type, or null while none has arrived, which
     * lets it serve as a wait condition.
     */
    private JsonObject received(String eventType) {
        for (JsonElement batch : bridge.server.events()) {
            // Each batch body holds an events object whose values are the events themselves; the
            // keys are not used.
            for (Map.Entry<String, JsonElement> e : batch.getAsJsonObject().getAsJsonObject("events").entrySet()) {
                JsonObject event = e.getValue().getAsJsonObject();
                if (eventType.equals(event.get("event_type").getAsString())) {
                    return event;
                }
            }
        }
        return null;
    }
}

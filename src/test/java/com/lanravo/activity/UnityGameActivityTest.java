/*
 * Follows a Unity host through joining a match. The versus manager, called over the React bridge,
 * hands control to the publisher, and the SDK starts UnityGameActivity and sends the engine its
 * messages. The game then reports its score through the public Lanravo API. The messages to the
 * engine are read back from Robolectric's log under the Unity tag by unityMessages, and the score
 * from what the server recorded.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.testing.StandInMatches;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityGameActivityTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void unityGameIsStartedForTheMatchToldItBeginsAndReportsItsScore() throws Exception {
        bridge = ReactBridgeHarness.launch();
        // a Unity host: its manifest says so and names no game activity of its own
        Bundle metaData = RuntimeEnvironment.getApplication().getApplicationInfo().metaData;
        metaData.putString("lanravo_is_unity", "true");
        metaData.remove("lanravo_game_activity");
        // The match is created on the server first, so its id can be compared with the engine
        // message and with the reported score.
        JsonObject match = StandInMatches.join(bridge.server, "1");
        String matchId = match.get("id").getAsString();

        // The tournament and match are passed as bridge-readable maps, the way JS would pass them.
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                StandInMatches.readable(bridge.server.tournaments().get("1")), StandInMatches.readable(match));
        // The test waits for the start instead of reading the intent at once.
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(UnityGameActivity.class.getName(), toGame.getComponent().getClassName());
        // The false default makes a missing START_MATCH_INTENT_EXTRA fail the check.
        assertTrue(toGame.getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));
        List<String> messages = unityMessages();
        assertTrue(messages.toString(), messages.contains("LanravoDelegate.LanravoMatchStarted()"));
        String begin = messages.stream().filter(m -> m.startsWith("LanravoDelegate.OnMatchWillBegin(")).findFirst().get();
        // The argument is the text between the first '(' and the final ')', parsed as JSON; for
        // example OnMatchWillBegin({"id":"5"}) gives {"id":"5"}.
        JsonObject matchInfo = JsonParser.parseString(begin.substring(begin.indexOf('(') + 1, begin.length() - 1)).getAsJsonObject();
        assertEquals(matchId, matchInfo.get("id").getAsString());

        // the engine's activity comes up over the Unity player and the game reports through the API
        UnityGameActivity game = Robolectric.buildActivity(UnityGameActivity.class, toGame).setup().get();
        // Building the activity must make it UnityPlayer.currentActivity.
        assertEquals(game, UnityPlayer.currentActivity);
        Lanravo.displayTournamentResultsWithScore(game, BigDecimal.valueOf(7), matchId);
        // The score report is awaited; the first score recorded must be 7.
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());
        assertEquals(7, bridge.server.scores().get(0).get("score").getAsInt());
    }

    /** What the SDK sent the engine (the Unity player stand-in logs each UnitySendMessage). */
    private static List<String> unityMessages() {
        // Each log message starts with "UnitySendMessage ", and cutting that prefix off leaves the
        // "Object.Method(argument)" form the test compares.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.substring("UnitySendMessage ".length()));
        }
        return messages;
    }
}

/*
 * Robolectric tests of LanravoSync, the real-time data path between a game and its opponent. The
 * Config instruments the com.lanravo.sync package and applies YojimboNativeStandIn as a shadow, so
 * the native sync calls are answered in Java: a test can connect and complete an opponent, inject
 * received bytes, and read the last bytes sent and the pause flag. The first test plays a whole
 * synchronous match from the lobby hand-over through data exchange, pause and resume and both
 * scores to the results screen. The second feeds a latency ping straight in. tearDown clears the
 * registered delegate and stops the bridge if one was launched.
 */
package com.lanravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboNativeStandIn;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.testing.StandInAccounts;
import com.lanravo.testing.StandInMatches;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanravo.sync", shadows = YojimboNativeStandIn.class)
public class LanravoSyncTest {

    /**
     * Stays null in the ping test, which launches no bridge; tearDown checks for that.
     */
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        // Removes the delegate and activity either test registered, so neither stays attached
        // after the test.
        LanravoSync.registerSyncDelegate(null, null);
        if (bridge != null) {
            bridge.stop();
        }
    }

    @Test
    public void synchronousMatchFromTheLobbyConnectsExchangesDataAndReportsTheScoreOnCompletion() throws Exception {
        // the head-to-head tournament is played in real time on the game's sync server
        bridge = ReactBridgeHarness.launch(server -> server.tournaments().get("2").addProperty("is_synchronous", true));
        // the opponent, signed in on another device, waits in a match that this player is then seated in
        StandInAccounts.createPlayer(bridge.server, "rival", "rival@example.com", "s3cret");
        // Signs the opponent in to get a bearer token for its own server call further down.
        String opponentsToken = StandInAccounts.grant(bridge.server, "rival", "s3cret").get("access_token").getAsString();
        // The opponent joins tournament 2 first, so its player record is the first in that match.
        JsonObject opponent = StandInMatches.join(bridge.server, "2").getAsJsonArray("players").get(0).getAsJsonObject();
        // This device's signed-in user, read from the SDK's stored user preferences.
        String userId = LanravoUserPreferences.instance(bridge.activity).getUser().getId();
        // Creates this player's match in tournament 2 through the API the JavaScript uses,
        // returning a bridge map.
        ReadableMap match = bridge.jsApi("POST", "/v1/users/" + userId + "/matches", "{\"tournament\":\"2\"}");

        // Hands the tournament and match to the versus manager as home's JavaScript would.
        bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin", bridge.jsApi("GET", "/v1/tournaments/2", null), match);
        // Waits until the sync client counts one connected player, this device, before the
        // opponent connects.
        ReactBridgeHarness.runUntil(() -> LanravoSync.getConnectedPlayerCount() == 1);
        // the match starts once the opponent's client is connected too; its first data comes before the game's delegate
        YojimboNativeStandIn.connectOpponent(opponent.get("id").getAsLong());
        // Delivered while no delegate is registered; the first assertion below shows it is kept
        // and handed over once one is.
        YojimboNativeStandIn.receive(bytes("move:1"));
        Intent toGame = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), toGame.getComponent().getClassName());
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class, toGame).setup();
        RecordingDelegate delegate = new RecordingDelegate();
        // Registering here releases the data received earlier to this delegate.
        LanravoSync.registerSyncDelegate(delegate, game.get());
        LanravoSync.sendData(bytes("move:2"));
        // Data reaches the delegate asynchronously, so the test waits until it holds something.
        ReactBridgeHarness.runUntil(() -> !delegate.received.isEmpty());

        assertArrayEquals(bytes("move:1"), delegate.received.get(0));
        assertArrayEquals(bytes("move:2"), YojimboNativeStandIn.lastSent());
        // Pausing the game's activity reports a paused game to the native sync layer, and resuming
        // clears it again.
        game.pause();
        assertTrue(YojimboNativeStandIn.isGamePaused());
        game.resume();
        assertFalse(YojimboNativeStandIn.isGamePaused());

        // the game ends its match with 3 points; the opponent reports its score and completes too
        for (int i = 0; i < 3; i++) {
            // Three taps make the score of 3 checked in the report below.
            game.get().findViewById(ExampleGameActivity.SCORE_BUTTON_ID).performClick();
        }
        // The opponent finishes with score 1 through a PATCH on its own match player, sent with
        // its own token.
        opponentCalls(new Request.Builder().header("Authorization", "Bearer " + opponentsToken)
                .url(bridge.server.url() + "/v1/users/" + opponent.get("user_id").getAsString() + "/matches/"
                        + match.getString("id") + "/players/" + opponent.get("id").getAsString())
                .patch(RequestBody.create("{\"state\":\"FINISHED\",\"score\":1}", MediaType.get("application/json"))));
        // Once the opponent's client completes too, the match can end and the results be shown.
        YojimboNativeStandIn.completeOpponent();

        ReactBridgeHarness.runUntil(() -> !bridge.events("DisplayMatchResults").isEmpty());
        // The newest report must be this player's, with user id and score checked below.
        JsonObject report = bridge.server.scores().get(bridge.server.scores().size() - 1);
        assertEquals(userId, report.get("user_id").getAsString());
        assertEquals(3, report.get("score").getAsInt());
        Intent home = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The same extra value as after a match played without sync.
        assertEquals(123, home.getIntExtra("plow_type", 0));
    }

    /** A call the opponent's device makes to the server (OkHttp: HttpURLConnection has no PATCH). */
    private static JsonObject opponentCalls(Request.Builder request) throws IOException {
        // try-with-resources closes the response; its body is parsed as a JSON object.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    @Test
    public void opponentsLatencyPingIsEchoedNotDelivered() {
        // Sets up the SDK preferences for the application first, since this test launches no
        // bridge.
        LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        RecordingDelegate delegate = new RecordingDelegate();
        LanravoSync.registerSyncDelegate(delegate, Robolectric.buildActivity(Activity.class).setup().get());
        // Counters are read before the ping, so the checks below compare against them rather than
        // against zero.
        int dataSent = YojimboSyncBridge.getTotalGameDataSent();
        int messagesSent = YojimboSyncBridge.getTotalMessagesSent();

        // An incoming analytics message that asks to be forwarded.
        YojimboNativeStandIn.receive(bytes("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=true"));

        // It is not game data, so the delegate receives nothing.
        assertEquals(0, delegate.received.size());
        // The reply is the same message with the flag set to false, sent back over the sync
        // connection.
        assertArrayEquals(bytes("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=false"), YojimboNativeStandIn.lastSent());
        // the echo is no game data
        assertEquals(dataSent, YojimboSyncBridge.getTotalGameDataSent());
        assertEquals(messagesSent, YojimboSyncBridge.getTotalMessagesSent());
    }

    /**
     * UTF-8 bytes, so payloads compare byte for byte with assertArrayEquals.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Records only received data; the connection and match events are ignored.
     */
    static class RecordingDelegate implements LanravoSync.SyncDelegate {
        /**
         * Kept in delivery order, so index 0 is the earliest data.
         */
        final List<byte[]> received = new ArrayList<>();

        @Override public void onCurrentPlayerHasLeftMatch() { }
        @Override public void onCurrentPlayerHasLostConnection() { }
        @Override public void onCurrentPlayerHasReconnected() { }
        @Override public void onOpponentHasLeftMatch(long matchId) { }
        @Override public void onOpponentHasLostConnection(long matchId) { }
        @Override public void onOpponentHasReconnected(long matchId) { }
        @Override public void onMatchCompleted() { }
        @Override public void onDidReceiveData(byte[] data) { received.add(data); }
    }
}

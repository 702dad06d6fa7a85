package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the game reports through the Lanravo API's telemetry reaches the event ingestion. */
@RunWith(RobolectricTestRunner.class)
public class LanravoTelemetryFanOutTest extends TrackingTestEnv {
    @Test
    public void gameLoadFailureArrivesAsAnErrorWithTournamentInfo() {
        ExampleGameActivity game = TrackingTestEnv.startSdk(server.url()).get();

        Lanravo.notifyGameLoadFailed(game, "asset bundle missing");

        SdkTestEnv.runUntil(() -> TrackingTestEnv.received(server, "game_load_failed") != null, Duration.ofSeconds(60));
        JsonObject attributes = TrackingTestEnv.received(server, "game_load_failed").getAsJsonObject("attributes");
        // Besides the given reason, the failure must carry error severity, source unity and a YES
        // flag for attaching tournament info.
        assertEquals("asset bundle missing", attributes.get("reason").getAsString());
        assertEquals("error", attributes.get("severity").getAsString());
        assertEquals("unity", attributes.get("lanravo_event_source").getAsString());
        assertEquals("YES", attributes.get("shouldAttachTournamentInfo").getAsString());
    }

    @Test
    public void eventNamedInTheServersDenyListIsNotSent() {
        // Stored before startSdk, so the deny list is in the settings when the game's calls come
        // in.
        TrackingTestEnv.serverSettings(Map.of("unity_telemetry_disabled_event_names", "game_load_succeeded, game_lanravo_launched"));
        ExampleGameActivity game = TrackingTestEnv.startSdk(server.url()).get();

        Lanravo.notifyGameLoaded(game);
        Lanravo.logTelemetry(game, "level_started", "{\"level\": 3}", "info");

        SdkTestEnv.runUntil(() -> TrackingTestEnv.received(server, "level_started") != null, Duration.ofSeconds(60));
        // The level from the JSON string arrives as the string attribute "3".
        assertEquals("3", TrackingTestEnv.received(server, "level_started").getAsJsonObject("attributes").get("level").getAsString());
        // level_started, reported after the game loaded, has arrived by now; game_load_succeeded
        // still missing means it was held back by the deny list.
        assertNull(TrackingTestEnv.received(server, "game_load_succeeded"));
    }
}

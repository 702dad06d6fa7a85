package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The SDK's own event ingestion, started as a game starts the SDK, sending to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventIngestionServiceTest extends TrackingTestEnv {
    @Test
    public void trackedEventArrivesAtTheServerInABatch() {
        TrackingTestEnv.startSdk(server.url());

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("FAQ_OPENED",
                Map.of("section", "billing"), Map.of("count", 2.0));

        // Polled for up to 60 s because the batch goes out on the SDK's own threads.
        SdkTestEnv.runUntil(() -> TrackingTestEnv.received(server, "FAQ_OPENED") != null, Duration.ofSeconds(60));
        JsonObject event = TrackingTestEnv.received(server, "FAQ_OPENED");
        assertEquals("billing", event.getAsJsonObject("attributes").get("section").getAsString());
        // gameId is not among the attributes given to trackEvent; the SDK adds it, and it must
        // equal SdkTestEnv.GAME_ID.
        assertEquals(String.valueOf(SdkTestEnv.GAME_ID), event.getAsJsonObject("attributes").get("gameId").getAsString());
        assertEquals(2.0, event.getAsJsonObject("metrics").get("count").getAsDouble(), 0);
        // Each received batch carries a batch_id beside its events map.
        assertNotNull(server.events().get(0).getAsJsonObject().get("batch_id"));
    }

    @Test
    public void eventKeptOnDiskWhileOfflineIsSentAtTheNextStart() throws Exception {
        StandInServer offline = new StandInServer().start();
        offline.stop();
        TrackingTestEnv.startSdk(offline.url());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("STORE_OPENED");
        // Finding the event in the pending file shows it was kept on disk before any send.
        SdkTestEnv.runUntil(() -> TrackingTestEnv.pendingId("STORE_OPENED") != null, Duration.ofSeconds(30));
        String eventId = TrackingTestEnv.pendingId("STORE_OPENED");
        // The interval ends and the send fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        TrackingTestEnv.forgetSdk();
        TrackingTestEnv.startSdk(server.url());

        SdkTestEnv.runUntil(() -> TrackingTestEnv.receivedIds(server).contains(eventId), Duration.ofSeconds(60));
    }

    @Test
    public void goingToTheBackgroundSendsPendingEventsAtOnce() throws Exception {
        // A batch size of 100 keeps one event from filling a batch, so only the move to the
        // background can send it.
        TrackingTestEnv.serverSettings(Map.of("analytics.event.ingestion.batch.size", "100"));
        ActivityController<ExampleGameActivity> game = TrackingTestEnv.startSdk(server.url());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("GAME_MENU_OPENED");
        TrackingTestEnv.waitFor(() -> TrackingTestEnv.pendingId("GAME_MENU_OPENED") != null);

        // The game goes to the background; the clock stands still, so no interval ends.
        game.pause().stop();

        TrackingTestEnv.waitFor(() -> TrackingTestEnv.received(server, "GAME_MENU_OPENED") != null);
    }

    @Test
    public void ingestionSwitchedOffByTheServerSendsNothing() throws Exception {
        // With ingestion off, after more than an interval on the clock and a second of real time,
        // the server must have nothing and no pending file may exist.
        TrackingTestEnv.serverSettings(Map.of("analytics.event.ingestion.enabled", "false"));
        TrackingTestEnv.startSdk(server.url());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("FAQ_OPENED");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Real time for the SDK's background threads, which the Robolectric clock does not drive.
        Thread.sleep(1000);
        assertTrue(server.events().isEmpty());
        assertFalse(TrackingTestEnv.pendingFile().exists());
    }
}

package com.lanravo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.YojimboNativeStandIn;
import com.lanravo.sync.YojimboSyncBridge;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanravo.sync", shadows = YojimboNativeStandIn.class)
public class LanravoSyncTest {

    @After
    public void tearDown() {
        LanravoSync.registerSyncDelegate(null, null);
    }

    @Test
    public void delegateReceivesTheOpponentsDataAndTheGamesDataIsSent() {
        LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingDelegate delegate = new RecordingDelegate();

        // data that arrives before the game registers its delegate is held for it
        YojimboNativeStandIn.receive(bytes("early"));
        LanravoSync.registerSyncDelegate(delegate, game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        YojimboNativeStandIn.receive(bytes("move:1"));
        LanravoSync.sendData(bytes("move:2"));

        assertEquals(2, delegate.received.size());
        assertArrayEquals(bytes("early"), delegate.received.get(0));
        assertArrayEquals(bytes("move:1"), delegate.received.get(1));
        assertArrayEquals(bytes("move:2"), YojimboNativeStandIn.lastSent());
    }

    @Test
    public void opponentsLatencyPingIsEchoedNotDelivered() {
        LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        RecordingDelegate delegate = new RecordingDelegate();
        LanravoSync.registerSyncDelegate(delegate, Robolectric.buildActivity(Activity.class).setup().get());
        int dataSent = YojimboSyncBridge.getTotalGameDataSent();
        int messagesSent = YojimboSyncBridge.getTotalMessagesSent();

        YojimboNativeStandIn.receive(bytes("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=true"));

        assertEquals(0, delegate.received.size());
        assertArrayEquals(bytes("lanravo://jniBridgeAnalyticsMessage?shouldForwardMessage=false"), YojimboNativeStandIn.lastSent());
        // the echo is no game data
        assertEquals(dataSent, YojimboSyncBridge.getTotalGameDataSent());
        assertEquals(messagesSent, YojimboSyncBridge.getTotalMessagesSent());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static class RecordingDelegate implements LanravoSync.SyncDelegate {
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

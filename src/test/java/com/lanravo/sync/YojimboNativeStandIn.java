package com.lanravo.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native side of YojimboSyncBridge (liblanravo_yojimbo_jni, whose code is not in
 * the tree), written for this build's tests from the natives the bridge declares and the upcalls it
 * expects: the plain part of the game's sync server for one match of two clients, the game's (these
 * natives) and the opponent's (driven by the test). The library binds to the bridge's native methods,
 * which only a Robolectric shadow can do for JVM code, so it is one: a test runs with
 * @Config(instrumentedPackages = "com.lanravo.sync", shadows = YojimboNativeStandIn.class), where
 * Robolectric also makes the bridge's System.loadLibrary a no-op.
 * The game's client connects with the match's connect token, then the opponent's joins; once all the
 * match's players are connected the match starts (the bridge's startMatch upcall). Game data the game
 * sends goes to the opponent's side (kept for the test); the opponent's goes to the bridge through
 * its onDidReceiveData upcall. It keeps whether the game's client is paused, and once both clients
 * have sent match completion it makes the onMatchCompleted(true) upcall. Natives it does not
 * implement do nothing. Create LanravoPreferences first (the bridge's class initializer reads it).
 */
@Implements(YojimboSyncBridge.class)
public class YojimboNativeStandIn {
    /** The object the library calls back on. */
    private static final YojimboSyncBridge UPCALLS = new YojimboSyncBridge();
    private static final List<byte[]> SENT = new ArrayList<>();

    // the match the game's client connected to; a player id of -1: that client is not connected
    private static int sNumPlayers;
    private static int sMaxDisconnectTime;
    private static long sStartedAt;
    private static long sGameId = -1;
    private static long sOpponentId = -1;
    private static boolean sGamePaused;
    private static boolean sGameCompleted;
    private static boolean sOpponentCompleted;

    @Implementation
    protected static boolean connect_client(String session, String matchId, String playerId, int numPlayers,
                                            int disconnectTime, int maxDisconnectTime, String serverIp) {
        // only a client with the match's connect token gets in
        if (session == null) {
            return false;
        }
        synchronized (YojimboNativeStandIn.class) {
            sNumPlayers = numPlayers;
            sMaxDisconnectTime = maxDisconnectTime;
            sStartedAt = System.currentTimeMillis();
            sGameId = Long.parseLong(playerId);
            sOpponentId = -1;
            sGamePaused = false;
            sGameCompleted = false;
            sOpponentCompleted = false;
        }
        startIfAllConnected();
        return true;
    }

    @Implementation
    protected static synchronized int get_connected_player_count() {
        return (sGameId != -1 ? 1 : 0) + (sOpponentId != -1 ? 1 : 0);
    }

    @Implementation
    protected static void send_game_data(byte[] data, int length) {
        synchronized (SENT) {
            SENT.add(Arrays.copyOf(data, length));
        }
    }

    @Implementation
    protected static synchronized void set_game_activity_paused(boolean paused) {
        sGamePaused = paused;
    }

    @Implementation
    protected static void send_match_completed() {
        synchronized (YojimboNativeStandIn.class) {
            sGameCompleted = true;
        }
        completeIfAllDone();
    }

    @Implementation
    protected static synchronized boolean is_match_completed() {
        return sGameCompleted && sOpponentCompleted;
    }

    @Implementation
    protected static synchronized void disconnect_client() {
        sGameId = -1;
    }

    /** Seconds since the game's client connected. */
    @Implementation
    protected static synchronized double get_server_time() {
        return (System.currentTimeMillis() - sStartedAt) / 1000.0;
    }

    /** A connected client has its whole allowance left (no client drops here); any other has none. */
    @Implementation
    protected static synchronized long get_remaining_reconnect_time(long playerId) {
        return playerId != -1 && (playerId == sGameId || playerId == sOpponentId) ? sMaxDisconnectTime : 0;
    }

    /** The opponent's client joins the match the game's client connected to. */
    public static void connectOpponent(long playerId) {
        synchronized (YojimboNativeStandIn.class) {
            sOpponentId = playerId;
        }
        startIfAllConnected();
    }

    /** The opponent's client sends match completion. */
    public static void completeOpponent() {
        synchronized (YojimboNativeStandIn.class) {
            sOpponentCompleted = true;
        }
        completeIfAllDone();
    }

    /** Whether the game's client last told the server it is paused. */
    public static synchronized boolean isGamePaused() {
        return sGamePaused;
    }

    private static void startIfAllConnected() {
        if (get_connected_player_count() == sNumPlayers) {
            ReflectionHelpers.callStaticMethod(YojimboSyncBridge.class, "startMatch");
        }
    }

    private static void completeIfAllDone() {
        if (is_match_completed()) {
            UPCALLS.onMatchCompleted(true);
        }
    }

    /** Data the opponent's client sends, handed to the game's side as the library hands it to Java. */
    public static void receive(byte[] data) {
        UPCALLS.onDidReceiveData(data);
    }

    /** The last game data the game sent, as it reaches the opponent's side. */
    public static byte[] lastSent() {
        synchronized (SENT) {
            return SENT.isEmpty() ? null : SENT.get(SENT.size() - 1);
        }
    }
}

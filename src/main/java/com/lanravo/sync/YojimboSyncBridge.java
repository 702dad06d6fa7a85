/*
 * Connects this device to a match through a native sync client loaded over JNI and relays the
 * client's events to whatever delegate LanravoSync currently holds. connectClient resets the
 * shared state, caches the player, opponent and match IDs, shows a connecting dialog and runs the
 * native connect on a worker thread; a failure, or losing a player before the game starts, goes
 * through handlePregameAbort, which either aborts the match or reports a score. Incoming callbacks
 * go straight to the delegate, or are wrapped as Callables in a static queue when no delegate is
 * registered or the game activity is paused, and processQueuedData later drains that queue under
 * the LanravoSync.class lock. Data whose URI scheme is "lanravo" is taken here as an internal ping
 * used to measure round-trip latency. Analytics counters and the overlay refresh loop run as
 * Runnables on a main-looper Handler, and every field is static, so all instances share one
 * connection state.
 */
package com.lanravo.sync;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.LanravoTelemetryFanOut;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AbortSentinelFile;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.SyncOverlayView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Receives sync events through the SyncDelegate callbacks and forwards, queues or drops each one
 * depending on whether a delegate is registered, whether the match has started and whether the
 * game activity is paused.
 */
public class YojimboSyncBridge implements LanravoSync.SyncDelegate {
    private static final String TAG = "YOJIMBO_SYNC_BRIDGE";

    /**
     * Deferred delegate calls made by addCallableToQueue and replayed first-in first-out by
     * processQueuedData; connectClient and disconnectClient clear it so a new match never replays
     * an old match's events.
     */
    private static Queue<Callable> dataQueue = new LinkedList<>();

    private static final String CONNECTING = "Connecting...";
    /**
     * Action keys are only used as switch labels in callSyncDelegateMethod and in log text, so
     * they just need to be distinct from one another.
     */
    private static final String ON_MATCH_COMPLETED = "onMatchCompleted";
    private static final String ON_DID_RECEIVE_DATA = "onDidReceiveData";
    private static final String ON_CURRENT_PLAYER_HAS_LEFT_MATCH = "onCurrentPlayerHasLeftMatch";
    private static final String ON_OPPONENT_HAS_LEFT_MATCH = "onOpponentHasLeftMatch";
    private static final String ON_OPPONENT_HAS_LOST_CONNECTION = "onOpponentHasLostConnection";
    private static final String ON_OPPONENT_HAS_RECONNECTED = "onOpponentHasReconnected";
    private static final String ON_CURRENT_PLAYER_HAS_LOST_CONNECTION = "on_current_player_has_lost_connection";
    private static final String ON_CURRENT_PLAYER_HAS_RECONNECTED = "on_current_player_has_reconnected";
    /**
     * Scheme compared case-insensitively in isLanravoInternal to tell internal pings from game
     * payloads.
     */
    private static final String LANRAVO = "lanravo";
    /**
     * Query key and URI host of the internal ping built by sendJNIBridgeMessage and read back by
     * handleInternalOptions.
     */
    private static final String SHOULD_FORWARD_MESSAGE = "shouldForwardMessage";
    private static final String JNI_BRIDGE_ANALYTICS_MESSAGE = "jniBridgeAnalyticsMessage";

    /**
     * Set only by startMatch and reset by executePreConnectCleanup; while false, pause and resume
     * are ignored and a lost player before the start triggers a pregame abort instead of queueing.
     */
    private static boolean mDidStartMatch;
    /**
     * Once true, pauses no longer reach the native client and the overlay refresh loop stops
     * reposting itself.
     */
    private static boolean mPlayerHasSentMatchCompleted;
    /**
     * While true, current-player callbacks are queued rather than delivered.
     */
    private static boolean mIsGameActivityPaused;
    /**
     * -1 means the current user was not found in the match, which makes connectClient abort.
     */
    private static long mPlayerId;
    private static long mOpponentId;
    private static String mMatchId;

    /**
     * Recomputed on each overlay tick from the reconnect time already used and the disconnect
     * count.
     */
    private static double mAvgDisconnectTimeMillis;
    private static long mTimeLeftForReconnectionMillis;
    private static long mMessageRoundTripLatencyMillis;
    /**
     * Running mean of round-trip samples, one sample per overlay tick, kept by
     * updateAverageLatency.
     */
    private static long mAvgMessageRoundTripLatencyMillis;
    /**
     * sendData increases both counters, and sendJNIBridgeMessage subtracts first so internal pings
     * net to zero.
     */
    private static int mTotalGameDataSent;
    private static int mTotalMessagesSent;
    private static int mNumDisconnects;

    /**
     * Set from outside through setTickRateMillis and zeroed after each overlay tick.
     */
    private static int mTickRateMillis;
    /**
     * Number of samples behind mAvgMessageRoundTripLatencyMillis; updateAverageLatency needs it to
     * weight the old mean.
     */
    private static int mNumIterations;

    /**
     * Stored by handleMatchCompleted and run at most once by onMatchCompleted(true), which then
     * clears it.
     */
    private static Runnable mReportScoreRunnable;

    /**
     * Created lazily on the main looper by handleMatchCompleted or startAnalytics, so it stays
     * null until one of them has run.
     */
    private static Handler mHandler;
    /**
     * Posted 60 seconds after this player reports completion and removed in
     * onMatchCompleted(boolean); if it runs, the client is disconnected.
     */
    private static Runnable mShutdownDefenseRunnable;
    /**
     * Ping loop started by startAnalytics; each run sends one ping and posts itself again.
     */
    private static Runnable mJNIBridgeAnalyticsRunnable;

    private static final String PREGAME_LOG = "Game Not Yet Registered: ";
    private static final String PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync.versus.pregameAbortTimeout.millis";
    private static final String ANALYTICS_INTERVAL_ATTRIBUTE_KEY = "sync_device_to_device_message_interval_millis";
    private static final String MAX_DATA_LENGTH_ATTRIBUTE_KEY = "sync_max_message_size";
    private static final String MAX_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync_max_disconnection_millis";
    private static final int MAX_DISCONNECT_TIME;
    private static final int PREGAME_DISCONNECT_TIME;
    private static final int ANALYTICS_DELAY_MILLIS;
    private static final int MAX_DATA_LENGTH;

    private static boolean mIsInternalAnalyticsEnabled;
    private static boolean mIsJNIBridgeAnalyticsEnabled;
    /**
     * True lets the ping loop keep going; disconnectClient sets it false so a run that is already
     * queued returns without reposting, and executePreConnectCleanup sets it true again.
     */
    private static boolean mIsJNIBridgeAnalyticsFinished;
    private static boolean mIsClientAPIAnalyticsEnabled;

    /**
     * Send time of the last ping, subtracted from the echo's arrival time in
     * handleInternalOptions.
     */
    private static long mMessageCreatedTimeMillis;

    static {
        // Runs the first time the class is used, before any native method can be called; if the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails.
        System.loadLibrary("lanravo_yojimbo_jni");

        // Default to 30s
        int maxDisconnectTime = LanravoPreferences.getIntClientProperty(MAX_DISCONNECT_TIME_ATTRIBUTE_KEY);
        // getIntClientProperty returns -1 for an unset property, so an unset key gives 30000 ms
        // and any other value is used as is.
        MAX_DISCONNECT_TIME = maxDisconnectTime == -1 ? 30000 : maxDisconnectTime;

        int pregameTimeout = LanravoPreferences.getIntClientProperty(PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY);
        // Same -1 fallback: 15000 ms allowed for the pregame disconnect.
        PREGAME_DISCONNECT_TIME = pregameTimeout == -1 ? 15000 : pregameTimeout;

        int delay = LanravoPreferences.getIntClientProperty(ANALYTICS_INTERVAL_ATTRIBUTE_KEY);
        // Interval for the ping loop and native analytics, 1000 ms when unset.
        ANALYTICS_DELAY_MILLIS = delay == -1 ? 1000 : delay;

        int maxDataLength = LanravoPreferences.getIntClientProperty(MAX_DATA_LENGTH_ATTRIBUTE_KEY);
        // Largest payload sendData accepts, 32768 bytes when unset.
        MAX_DATA_LENGTH = maxDataLength == -1 ? 32768 : maxDataLength;

        // Starts true so the first ping loop can run without a prior connect.
        mIsJNIBridgeAnalyticsFinished = true;
        mJNIBridgeAnalyticsRunnable = new Runnable() {
            @Override
            public void run() {
                // Leaves the loop without reposting once disconnectClient has cleared the flag.
                if (!mIsJNIBridgeAnalyticsFinished) {
                    return;
                }

                // Stamped just before sending so that the echo, which comes back with
                // shouldForwardMessage=false, can be timed.
                mMessageCreatedTimeMillis = new Date().getTime();
                // Sends with true so the receiving device echoes it back instead of timing it.
                sendJNIBridgeMessage(true);
                // Reposts itself, so the loop only ends through the flag check or removeCallbacks.
                mHandler.postDelayed(this, ANALYTICS_DELAY_MILLIS);
            }
        };

        mShutdownDefenseRunnable = new Runnable() {
            @Override
            public void run() {
                // Disconnects when no completion confirmation has cancelled this within the
                // 60-second window.
                disconnectClient();
            }
        };
    }

    /*
     * JNI Library Methods
     */
    private static native boolean connect_client(final String session, final String matchId, final String playerId,
                                                        final int numPlayers, final int disconnectTime, final int maxDisconnectTime,
                                                        final String serverIp);

    /**
     * getServerIPType maps code 2 to "IPv6" and any other code to "IPv4".
     */
    private static native int get_client_address_type();

    private static native int get_connected_player_count();

    private static native int get_exchange_interval();

    /**
     * handlePregameAbort treats a result of 0 for the current player as that player having run out
     * of reconnect time.
     */
    private static native long get_remaining_reconnect_time(long playerId);

    /**
     * The length is passed separately from the array; sendData always passes the full array
     * length.
     */
    private static native void send_game_data(byte[] data, int length);

    private static native boolean is_match_completed();

    private static native void send_match_completed();

    /**
     * The flag and interval are chosen by startAnalytics; internal-only analytics passes an
     * interval of 0.
     */
    private static native void start_internal_thread_analytics(boolean isAPIEnabled, int interval);

    /**
     * Kept in step with mIsGameActivityPaused by onActivityPaused and onActivityResumed.
     */
    private static native void set_game_activity_paused(boolean paused);

    private static native void stop_analytics();

    private static native double get_server_time();

    private static native void disconnect_client();

    private static native void set_yojimbo_logging_enabled(boolean flag);

    /**
     * Wraps an argument-free action so it can later replay through callSyncDelegateMethod; the
     * Callable captures this instance.
     */
    private void addCallableToQueue(final String action) {
        dataQueue.add(new Callable() {
            @Override
            public Object call() throws Exception {
                callSyncDelegateMethod(action, null);
                return null;
            }
        });
    }

    /**
     * Variant carrying a payload: byte[] for received data, or a long opponent ID, autoboxed to
     * Long here.
     */
    private void addCallableToQueue(final String action, final Object objectArgument) {
        dataQueue.add(new Callable() {
            @Override
            public Object call() throws Exception {
                callSyncDelegateMethod(action, objectArgument);
                return null;
            }
        });
    }

    /**
     * Replays one queued action against the current delegate; processQueuedData only calls this
     * after checking the delegate is non-null, and an unknown action or a payload of the wrong
     * type is silently skipped.
     */
    private void callSyncDelegateMethod(String action, Object objectArgument) {
        switch (action) {
            case ON_MATCH_COMPLETED:
                LanravoSync.getDelegate().onMatchCompleted();
                break;
            case ON_DID_RECEIVE_DATA:
                if (objectArgument instanceof byte[]) {
                    LanravoSync.getDelegate().onDidReceiveData((byte[])objectArgument);
                }
                break;
            case ON_CURRENT_PLAYER_HAS_LEFT_MATCH:
                // Goes through onPlayerWillBeAborted so the timeout abort type is recorded before
                // the delegate is told.
                onPlayerWillBeAborted();
                break;
            case ON_OPPONENT_HAS_LEFT_MATCH:
                // The boxed Long check matches how addCallableToQueue stores opponent IDs; it is
                // then unboxed for the delegate.
                if (objectArgument instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasLeftMatch((long) objectArgument);
                }
                break;
            case ON_OPPONENT_HAS_LOST_CONNECTION:
                if (objectArgument instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasLostConnection((long) objectArgument);
                }
                break;
            case ON_OPPONENT_HAS_RECONNECTED:
                if (objectArgument instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasReconnected((long) objectArgument);
                }
                break;
            case ON_CURRENT_PLAYER_HAS_LOST_CONNECTION:
                LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
                break;
            case ON_CURRENT_PLAYER_HAS_RECONNECTED:
                LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
                break;
        }
    }

    /**
     * Returns -1 for any ID that does not parse as a long, including null, since Long.parseLong
     * throws NumberFormatException for both; for example "abc" gives -1, which connectClient
     * treats as an unidentified player.
     */
    private static long getLongPlayerId(String playerId) {
        long id = -1;
        try {
            id = Long.parseLong(playerId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * With a null match or fewer than two players it returns early, leaving the -1 IDs from
     * executePreConnectCleanup and mMatchId unchanged.
     */
    private static void assignGlobalPlayerIdFields(Match currentMatch) {
        if (currentMatch == null) {
            return;
        }

        List<Player> playerList = currentMatch.getPlayers();
        if (playerList == null || playerList.size() < 2) {
            // No opponent in the match.
            return;
        }

        // A player whose user ID matches the current user sets mPlayerId and every other player
        // sets mOpponentId, so with three or more players the last non-matching one is kept.
        for (Player player : playerList) {
            if (player.getUserId().equals(LanravoPreferences.instance().getCurrentUserId())) {
                mPlayerId = getLongPlayerId(player.getId());
            } else {
                mOpponentId = getLongPlayerId(player.getId());
            }
        }

        mMatchId = currentMatch.getId();
    }

    /**
     * Must run with the home activity present, since it reads preferences through it and shows the
     * dialog on its fragment manager; the native connect runs on a new thread, so this returns
     * before the connection result is known.
     */
    public static void connectClient(Match currentMatch, Tournament currentTournament) {
        // Resets the IDs and flags first so values from a previous match cannot satisfy the
        // mPlayerId check below.
        executePreConnectCleanup();

        final LanravoPreferences lanravoPreferences = LanravoPreferences.instance(HomeActivity.getHomeActivity());

        boolean yojimboLoggingEnabled = lanravoPreferences.getYojimboLoggingStatus();
        set_yojimbo_logging_enabled(yojimboLoggingEnabled);

        // Decides which analytics startAnalytics will run later in this match.
        setAnalyticsStatus();

        // Show connecting dialog
        ProgressModalDialog.show(CONNECTING, HomeActivity.getHomeActivity().getSupportFragmentManager());

        // Cache match level IDs
        assignGlobalPlayerIdFields(currentMatch);

        // mPlayerId stays -1 when the match is null, has fewer than two players or the ID will not
        // parse.
        if (mPlayerId == -1) {
            // The current player could not be identified in the match.
            handlePregameAbort(true);
            return;
        }

        // Clear out the queue
        if (dataQueue != null) {
            // Drops callbacks left over from an earlier match so they are never replayed into this
            // one.
            dataQueue.clear();
        }

        // Format data before passing to connect_client.
        String sessionString = currentMatch.getConnectToken();
        // An empty connect token is passed to the native client as null, the same as a missing
        // one.
        if (sessionString == null || sessionString.equals("")) {
            sessionString = null;
        }

        String serverIp = lanravoPreferences.getLocalSyncServerIp();
        // A local server address is used only when that option is on and the address is non-empty;
        // otherwise null is passed.
        if (!lanravoPreferences.useLocalSyncServer() || "".equals(serverIp)) {
            serverIp = null;
        }

        // Copies into final locals so the anonymous Runnable can capture them.
        final String finalSessionString = sessionString;
        final String finalSyncIp = serverIp;
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which Android needs before a Handler can be
                // built on it without an explicit looper; Looper.loop() is not called here.
                Looper.prepare();

                // Blocks this worker thread until the native connect reports success or failure;
                // the player ID is passed in its string form.
                boolean connectSuccess = connect_client(finalSessionString, currentMatch.getMatchmakerMatchId(), String.valueOf(mPlayerId),
                        currentTournament.getMaxPlayers(), PREGAME_DISCONNECT_TIME, MAX_DISCONNECT_TIME, finalSyncIp);

                if (!connectSuccess) {
                    contraUtilsLog(TAG, "e", "connect_client failed");
                    // Failure takes the forceAbort path, so the match is aborted rather than
                    // scored.
                    handlePregameAbort(true);
                }
            }
        });

        connectThread.start();
    }

    /**
     * Clears the per-connection state only; the match analytics counters are reset in
     * startAnalytics and mMatchId is overwritten by assignGlobalPlayerIdFields.
     */
    private static void executePreConnectCleanup() {
        mOpponentId = -1;
        mPlayerId = -1;
        mDidStartMatch = false;
        mPlayerHasSentMatchCompleted = false;
        mIsGameActivityPaused = false;

        mMessageCreatedTimeMillis = 0;
        mMessageRoundTripLatencyMillis = 0;
        mTickRateMillis = 0;
        mIsJNIBridgeAnalyticsFinished = true;
    }

    /**
     * Stops the ping loop before closing the native client, then unregisters the delegate and
     * clears the queue, so later callbacks see no delegate and are queued or dropped.
     */
    public static void disconnectClient() {
        // Cleared before removeCallbacks so that a ping run already taken from the queue also
        // exits.
        mIsJNIBridgeAnalyticsFinished = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mJNIBridgeAnalyticsRunnable);
        }
        disconnect_client();

        // Unregister sync delegate
        LanravoSync.registerSyncDelegate(null, null);

        // Clear out the queue
        if (dataQueue != null) {
            dataQueue.clear();
        }
    }

    /**
     * The field is a double, so the division keeps fractions: 2500 ms gives 2.5.
     */
    public static double getAvgDisconnectTimeInSeconds() {
        return mAvgDisconnectTimeMillis / 1000;
    }

    public static long getAvgMessageRoundTripLatencyMillis() {
        return mAvgMessageRoundTripLatencyMillis;
    }

    public static int getConnectedPlayerCount() {
        return get_connected_player_count();
    }

    public static long getCurrentPlayerId() {
        return mPlayerId;
    }

    public static double getDisconnectTimeLeftInSeconds() {
        // Divides by 1000.0 so the long is not truncated: 1500 ms gives 1.5 rather than 1.
        return mTimeLeftForReconnectionMillis / 1000.0;
    }

    public static long getLastRoundTrip() {
        return mMessageRoundTripLatencyMillis;
    }

    public static String getMatchId() {
        return mMatchId;
    }

    public static int getNumDisconnects() {
        return mNumDisconnects;
    }

    public static long getOpponentPlayerId() {
        return mOpponentId;
    }

    public static String getServerIPType() {
        return get_client_address_type() == 2 ? "IPv6" : "IPv4";
    }

    public static double getServerTime() {
        return get_server_time();
    }

    public static int getSleepInterval() {
        return get_exchange_interval();
    }

    public static int getTickRate() {
        return mTickRateMillis;
    }

    /**
     * Takes any player's ID, not only the current player's.
     */
    public static long getTimeLeftForReconnection(long userId) {
        return get_remaining_reconnect_time(userId);
    }

    public static int getTotalGameDataSent() {
        return mTotalGameDataSent;
    }

    public static int getTotalMessagesSent() {
        return mTotalMessagesSent;
    }

    /**
     * Only the ping path is handled; a ping without the shouldForwardMessage key is ignored,
     * "true" in any letter case is echoed back, and any other value is timed as an echo of this
     * device's ping.
     */
    private static void handleInternalOptions(String path, HashMap<String, String> queryParameters) {
        switch (path) {
            case JNI_BRIDGE_ANALYTICS_MESSAGE:
                if (!queryParameters.containsKey(SHOULD_FORWARD_MESSAGE)) {
                    return;
                }

                boolean shouldForwardMessage = queryParameters.get(SHOULD_FORWARD_MESSAGE)
                        .equalsIgnoreCase("true");

                contraUtilsLog("LANRAVO_INTERNAL " + JNI_BRIDGE_ANALYTICS_MESSAGE + ": " + shouldForwardMessage);
                if (shouldForwardMessage) {
                    // Echoes with false so the sender times it rather than forwarding again, which
                    // keeps a ping from bouncing back and forth.
                    sendJNIBridgeMessage(false);
                }
                else {
                    // A ping stamped at 1000 ms whose echo arrives at 1180 ms gives a round trip
                    // of 180 ms.
                    mMessageRoundTripLatencyMillis = new Date().getTime() - mMessageCreatedTimeMillis;
                }
        }
    }

    /**
     * Setting the completed flag first means onActivityResumed can clear the pause and drain the
     * queue while later pauses are ignored; the 60-second shutdown timer is cancelled only when
     * onMatchCompleted(boolean) runs.
     */
    public static void handleMatchCompleted(Runnable reportScoreRunnable) {
        mPlayerHasSentMatchCompleted = true;
        onActivityResumed();
        mReportScoreRunnable = reportScoreRunnable;
        send_match_completed();
        stop_analytics();

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // 60 * 1000 = 60000 ms before mShutdownDefenseRunnable disconnects the client.
        mHandler.postDelayed(mShutdownDefenseRunnable, 60 * 1000);
    }

    /**
     * forceAbort true always aborts; false first asks the native client how much reconnect time
     * the current player has left, aborting at 0 and reporting a score of 1 otherwise.
     */
    private static void handlePregameAbort(boolean forceAbort) {
        setSyncCompleted();

        LanravoModule.didConnectToMatch();
        AppCompatActivity activity = HomeActivity.getHomeActivity();
        // Without a home activity this returns before reporting a result, disconnecting or
        // dismissing the dialog.
        if (activity == null) {
            return;
        }

        // Check to see if we should report a score or call abort match
        if (forceAbort || getTimeLeftForReconnection(mPlayerId) == 0) {
            // This device errored or ran out of reconnect time, so treat as abort.
            contraUtilsLog("handlePregameAbort: " + (forceAbort ? "forceAbort" : "max_disconnect reached for current client"));
            // The abort type is recorded before abortMatch runs.
            AbortObserver.getInstance().setAbnormalAbortType(AbortSentinelFile.MatchAbortType.SYNC_CONNECT_FAILED_ABORT);
            Lanravo.abortMatch(activity);
        }
        else {
            // It is possible opponent is stuck reconnecting. Report a score of 1.
            contraUtilsLog("handlePregameAbort: max_disconnect reached for opponent");
            Lanravo.reportScore(activity, new BigDecimal(1));
        }
        // Disconnects only after the result has been handed over; this also unregisters the
        // delegate and empties the queue.
        disconnectClient();
        ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
    }

    /**
     * Posts delivery to the main thread and checks the delegate again there, since it may have
     * been unregistered in between; if it has, the bytes are queued in their raw form.
     */
    private void handleUnityDidReceiveData(final byte[] gameData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (LanravoSync.getDelegate() == null) {
                    addCallableToQueue(ON_DID_RECEIVE_DATA, gameData);
                }
                else {
                    UnitySyncDataWrapper unityGameData = new UnitySyncDataWrapper(gameData);
                    ((LanravoSync.UnitySyncDelegate) LanravoSync.getDelegate()).onDidReceiveData(unityGameData);
                }
            }
        });
    }

    public static boolean isMatchCompleted() {
        return is_match_completed();
    }

    private static boolean isLanravoInternal(String message) {
        Uri uri = Uri.parse(message);
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        return scheme != null && scheme.equalsIgnoreCase(LANRAVO);
    }

    /**
     * Ignored before the match starts and after this player has sent completion.
     */
    public static void onActivityPaused() {
        if (!mDidStartMatch) {
            return;
        }

        // After the player has sent match completed the game paused state should not be updated
        if (!mPlayerHasSentMatchCompleted) {
            mIsGameActivityPaused = true;
            set_game_activity_paused(true);
        }
    }

    /**
     * Clears the pause and drains the queue whenever the match has started, including after
     * completion, which handleMatchCompleted relies on.
     */
    public static void onActivityResumed() {
        if (!mDidStartMatch) {
            return;
        }

        mIsGameActivityPaused = false;
        set_game_activity_paused(false);
        processQueuedData();
    }

    /**
     * Requires a registered delegate; callers check for one first or replay through
     * processQueuedData, which does.
     */
    private void onPlayerWillBeAborted() {
        AbortObserver.getInstance().setAbnormalAbortType(AbortSentinelFile.MatchAbortType.TIMEOUT_ABORT);
        LanravoSync.getDelegate().onCurrentPlayerHasLeftMatch();
    }

    private static void parseInternalOptions(String message) {
        Uri uri = Uri.parse(message);
        String path = uri.getHost();
        Set<String> queryParameterNames = uri.getQueryParameterNames();

        HashMap<String, String> queryParameters = new HashMap();
        for (String key : queryParameterNames) {
            queryParameters.put(key, uri.getQueryParameter(key));
        }

        handleInternalOptions(path, queryParameters);
    }

    /**
     * With no delegate it returns and leaves the queue untouched; the lock is the one the
     * callbacks hold, so new events cannot interleave with the replay, and a failing Callable is
     * logged while the rest still run.
     */
    private static void processQueuedData() {
        if (LanravoSync.getDelegate() == null) {
            return;
        }

        synchronized (LanravoSync.class) {
            while (!dataQueue.isEmpty()) {
                try {
                    dataQueue.remove().call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does not register anything itself; it only schedules a queue drain 500 ms later on the main
     * thread, and does nothing for a null activity.
     */
    public static void registerSyncDelegate(Activity activity) {
        if (activity == null) {
            return;
        }

        // Wait 0.5s and then process any queued data.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                processQueuedData();
            }
        }, 500);
    }

    /**
     * Called after each overlay tick so that the next tick only shows values measured since then.
     */
    private static void resetAnalyticsLatency() {
        mMessageRoundTripLatencyMillis = 0;
        mTickRateMillis = 0;
    }

    /**
     * Run by startAnalytics so counts start from zero for each match.
     */
    private static void resetMatchAnalyticsParams() {
        mNumIterations = 0;
        mNumDisconnects = 0;
        mTotalGameDataSent = 0;
        mTotalMessagesSent = 0;
        mAvgMessageRoundTripLatencyMillis = 0;
    }

    /**
     * A payload of exactly MAX_DATA_LENGTH bytes is allowed, and one byte more throws
     * IllegalArgumentException before anything is counted or sent.
     */
    public static void sendData(byte[] gameData) {
        if (gameData.length > MAX_DATA_LENGTH) {
            throw new IllegalArgumentException("LanravoException: sendData failed: passed data exceeded MAX_DATA_LENGTH (" + MAX_DATA_LENGTH + ")");
        }

        mTotalGameDataSent += gameData.length;
        mTotalMessagesSent += 1;

        send_game_data(gameData, gameData.length);
    }

    /**
     * Messages are built with the platform default charset, and pre-subtracting lets sendData's
     * additions cancel out: a message of length L is first counted as -L and then +L.
     */
    private static void sendJNIBridgeMessage(boolean sendMessageToOpponent) {
        String jniBridgeAnalyticsMessage = "lanravo://" + JNI_BRIDGE_ANALYTICS_MESSAGE + "?" + SHOULD_FORWARD_MESSAGE + "=" + sendMessageToOpponent;
        byte[] jniBridgeAnalyticsMessageBytes = jniBridgeAnalyticsMessage.getBytes();

        // This internal analytics message should not be counted as game data sent.
        mTotalGameDataSent -= jniBridgeAnalyticsMessageBytes.length;
        mTotalMessagesSent -= 1;
        sendData(jniBridgeAnalyticsMessageBytes);
    }

    /**
     * Location is expected as "lat,lon" and stays 0,0 when unknown; the player IDs are sent as
     * doubles alongside the other metrics.
     */
    private void sendSyncAnalytics() {
        HashMap<String, String> attributeMap = new HashMap<>();
        HashMap<String, Double> metrics = new HashMap<>();

        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(HomeActivity.getHomeActivity());
        float latitude = 0;
        float longitude = 0;
        String location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        if (location != null) {
            String[] latAndLon = location.split(",");
            latitude = Float.parseFloat(latAndLon[0]);
            longitude = Float.parseFloat(latAndLon[1]);
        }

        attributeMap.put("serverIPAddress", lanravoPreferences.getLocalSyncServerIp());
        attributeMap.put("serverIPType", getServerIPType());
        attributeMap.put("matchID", getMatchId());
        metrics.put("avgDisconnectTimeSeconds", getAvgDisconnectTimeInSeconds());
        metrics.put("avgRoundTripLatencyMilliseconds", (double) getAvgMessageRoundTripLatencyMillis());
        metrics.put("totalDisconnects", (double) getNumDisconnects());
        metrics.put("totalGameDataSent", (double) getTotalGameDataSent());
        metrics.put("totalMessagesSent", (double) getTotalMessagesSent());
        metrics.put("currentPlayerID", (double) getCurrentPlayerId());
        metrics.put("opponentPlayerID", (double) getOpponentPlayerId());
        metrics.put("latitude", (double) latitude);
        metrics.put("longitude", (double) longitude);

        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SyncAnalytics", attributeMap, metrics);
    }

    /**
     * Flag 1 enables client API analytics, 2 internal analytics, 3 JNI bridge pings and -1 all
     * three; any other value leaves both reset flags false.
     */
    private static void setAnalyticsStatus() {
        mIsInternalAnalyticsEnabled = false;
        mIsClientAPIAnalyticsEnabled = false;
        int syncAnalyticsFlag = LanravoPreferences.instance().getSyncAnalyticsStatus();
        switch (syncAnalyticsFlag) {
            case 1:
                mIsClientAPIAnalyticsEnabled = true;
                break;
            case 2:
                mIsInternalAnalyticsEnabled = true;
                break;
            case 3:
                mIsJNIBridgeAnalyticsEnabled = true;
                break;
            case -1:
                mIsInternalAnalyticsEnabled = true;
                mIsClientAPIAnalyticsEnabled = true;
                mIsJNIBridgeAnalyticsEnabled = true;
                break;
        }
    }

    /**
     * Lets code outside this class supply the last round trip, which the next overlay tick
     * averages in.
     */
    public static void setMessageRoundTripLatencyMillis(long latencyMillis) {
        mMessageRoundTripLatencyMillis = latencyMillis;
    }

    /**
     * Does nothing when there is no current tournament.
     */
    private static void setSyncCompleted() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (tournament == null) {
            return;
        }

        tournament.setSyncCompleted();
    }

    public static void setTickRateMillis(int rate) {
        mTickRateMillis = rate;
    }

    /**
     * Both internal and client API analytics start native analytics with flag true at
     * ANALYTICS_DELAY_MILLIS, client API alone uses flag false, and internal alone uses interval
     * 0; with none of the three flags set it returns before creating the Handler.
     */
    public static void startAnalytics() {
        if (mIsInternalAnalyticsEnabled && mIsClientAPIAnalyticsEnabled) {
            start_internal_thread_analytics(true, ANALYTICS_DELAY_MILLIS);
        }
        else if (mIsClientAPIAnalyticsEnabled) {
            start_internal_thread_analytics(false, ANALYTICS_DELAY_MILLIS);
        }
        else if (mIsInternalAnalyticsEnabled) {
            start_internal_thread_analytics(true, 0);
        }
        else if (!mIsJNIBridgeAnalyticsEnabled) {
            // No analytics to run. Exiting...
            return;
        }

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        if (mIsJNIBridgeAnalyticsEnabled) {
            // Removing before posting keeps a repeated start from running two ping loops at once.
            mHandler.removeCallbacks(mJNIBridgeAnalyticsRunnable);
            mHandler.post(mJNIBridgeAnalyticsRunnable);
        }

        resetMatchAnalyticsParams();

        final SyncOverlayView syncOverlay = SyncOverlayView.getInstance();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without an overlay, or after completion, the loop ends because it is not
                // reposted.
                if (syncOverlay != null
                        && !mPlayerHasSentMatchCompleted) {
                    synchronized (syncOverlay) {
                        mTimeLeftForReconnectionMillis = getTimeLeftForReconnection(getCurrentPlayerId());
                        // The subtraction is done in long arithmetic: with 30000 ms allowed, 22999
                        // ms left and 2 disconnects, 7001 / 2 gives 3500 ms, with the fraction
                        // dropped.
                        mAvgDisconnectTimeMillis = (mNumDisconnects == 0) ? 0 : (MAX_DISCONNECT_TIME - mTimeLeftForReconnectionMillis) / mNumDisconnects;

                        syncOverlay.updateOverlay(SyncOverlayView.SyncOverlayData.Builder.getInstance()
                                .serverIp(getServerIPType())
                                .sleepInterval(getSleepInterval())
                                .lastTickRate(getTickRate())
                                .lastRoundTrip((int) getLastRoundTrip())
                                .totalGameDataSent(getTotalGameDataSent())
                                .totalMessagesSent(getTotalMessagesSent())
                                .numDisconnects(getNumDisconnects())
                                .avgDisconnectTime(getAvgDisconnectTimeInSeconds())
                                .disconnectTimeLeft(getDisconnectTimeLeftInSeconds())
                                .serverTime(getServerTime()).create());

                        // Averages in this tick's sample and then zeroes it, so a tick with no new
                        // echo adds a sample of 0.
                        updateAverageLatency();
                        resetAnalyticsLatency();
                        // Refreshes every 100 ms while the checks above hold.
                        mHandler.postDelayed(this, 100);
                    }
                }
            }
        });
    }

    /**
     * Runs once per connection because of mDidStartMatch, and only while a home activity exists.
     */
    private static void startMatch() {
        AppCompatActivity activity = HomeActivity.getHomeActivity();
        if (mDidStartMatch || activity == null) {
            return;
        }

        mDidStartMatch = true;
        AbortObserver.getInstance().didStartMatch();
        LanravoModule.didConnectToMatch();
        LanravoBaseActivity.setSyncMatchInProgress();
        ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
        GameUtils.startGame(activity);
    }

    /**
     * Cumulative mean in whole milliseconds: with an average of 100 over 3 samples and a new
     * sample of 140, (300 + 140) / 4 gives 110.
     */
    private static void updateAverageLatency() {
        long totalAverageRoundTripLatency = mAvgMessageRoundTripLatencyMillis * mNumIterations;
        totalAverageRoundTripLatency += mMessageRoundTripLatencyMillis;

        mNumIterations += 1;
        mAvgMessageRoundTripLatencyMillis = totalAverageRoundTripLatency / mNumIterations;
    }

    private static void contraUtilsLog(String message) {
        ContraUtils.log(TAG, "d", message);
    }

    private static void contraUtilsLog(String tag, String level, String message) {
        ContraUtils.log(tag, level, message);
    }

    private static void contraUtilsLog(String tag, String level, int logLevel, String message) {
        // The Throwable's message is "IllegalArgumentException" only when logLevel equals Log.WARN
        // and is empty otherwise.
        ContraUtils.log(tag, level, new Throwable(logLevel == Log.WARN ? "IllegalArgumentException" : ""), message);
    }

    @Override
    public void onCurrentPlayerHasLeftMatch() {
        LanravoTelemetryFanOut.record("sync_player_left_match", null, LanravoTelemetryFanOut.Severity.WARN);
        // Marks the tournament's sync as completed before deciding how to deliver the event.
        setSyncCompleted();
        // Locking LanravoSync.class keeps the delegate check and the call consistent with the other
        // callbacks that lock the same monitor.
        synchronized (LanravoSync.class) {
            // Before the start with no delegate this becomes a pregame abort that checks reconnect
            // time; with no delegate after the start, or while paused, it is queued; otherwise the
            // delegate is called now.
            if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
                handlePregameAbort(false);
            } else if (LanravoSync.getDelegate() == null || mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_LEFT_MATCH);
            } else {
                onPlayerWillBeAborted();
            }
        }
    }

    @Override
    public void onCurrentPlayerHasLostConnection() {
        LanravoTelemetryFanOut.record("sync_player_lost_connection", null, LanravoTelemetryFanOut.Severity.WARN);
        // Counted even when the event itself is dropped, so the average disconnect time stays
        // accurate.
        mNumDisconnects += 1;
        synchronized (LanravoSync.class) {
            // Dropped rather than queued before a delegate exists; it is queued only while paused.
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(TAG, "d", PREGAME_LOG + "onCurrentPlayerHasLostConnection dropped");
            } else if (mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_LOST_CONNECTION);
            } else {
                LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
            }
        }
    }

    @Override
    public void onCurrentPlayerHasReconnected() {
        LanravoTelemetryFanOut.record("sync_player_reconnected", null, LanravoTelemetryFanOut.Severity.INFO);
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(TAG, "d", PREGAME_LOG + "onCurrentPlayerHasReconnected dropped");
            } else if (mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_RECONNECTED);
            } else {
                LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
            }
        }
    }

    /**
     * The bytes are decoded with the platform default charset only to test for an internal ping;
     * game data is passed on as the original bytes.
     */
    @Override
    public void onDidReceiveData(byte[] gameData) {
        String message = new String(gameData);
        // Messages whose URI scheme is "lanravo" are consumed here and never reach the game
        // delegate, so game payloads must not parse as lanravo: URIs.
        if (isLanravoInternal(message)) {
            parseInternalOptions(message);
            return;
        }

        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                addCallableToQueue(ON_DID_RECEIVE_DATA, gameData);
            } else if (LanravoSync.getDelegate() instanceof LanravoSync.UnitySyncDelegate) {
                handleUnityDidReceiveData(gameData);
            } else {
                LanravoSync.getDelegate().onDidReceiveData(gameData);
            }
        }
    }

    /**
     * @param sendScore if false, call onMatchCompleted(), otherwise run mReportScoreRunnable
     */
    public void onMatchCompleted(boolean sendScore) {
        // Blocks later pause updates and ends the overlay loop before anything else runs.
        mPlayerHasSentMatchCompleted = true;
        LanravoBaseActivity.cleanupSyncMatchState();

        setSyncCompleted();

        if (mHandler != null) {
            // Cancels the 60-second disconnect that handleMatchCompleted scheduled.
            mHandler.removeCallbacks(mShutdownDefenseRunnable);
        }

        if (!sendScore) {
            onMatchCompleted();
        } else if (mReportScoreRunnable != null) {
            mReportScoreRunnable.run();
            // Cleared after running so a second call cannot report the score again.
            mReportScoreRunnable = null;
        }
    }

    /**
     * Without a delegate the completion is queued and analytics are not sent; otherwise analytics
     * go out before the delegate is notified.
     */
    @Override
    public void onMatchCompleted() {
        LanravoTelemetryFanOut.record("sync_match_completed", null, LanravoTelemetryFanOut.Severity.INFO);
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(TAG, "d", PREGAME_LOG + ON_MATCH_COMPLETED + " queued");
                addCallableToQueue(ON_MATCH_COMPLETED);
            } else {
                sendSyncAnalytics();
                LanravoSync.getDelegate().onMatchCompleted();
            }
        }
    }

    @Override
    public void onOpponentHasLeftMatch(long opponentId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("opponentPlayerId", String.valueOf(opponentId));
        LanravoTelemetryFanOut.record("sync_opponent_left_match", properties, LanravoTelemetryFanOut.Severity.WARN);
        setSyncCompleted();
        synchronized (LanravoSync.class) {
            // Same pregame rule as the current player's case, but after the start it is queued
            // only when no delegate exists, not when paused.
            if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
                handlePregameAbort(false);
            } else if (LanravoSync.getDelegate() == null) {
                addCallableToQueue(ON_OPPONENT_HAS_LEFT_MATCH, opponentId);
            } else {
                LanravoSync.getDelegate().onOpponentHasLeftMatch(opponentId);
            }
        }
    }

    @Override
    public void onOpponentHasLostConnection(long opponentId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("opponentPlayerId", String.valueOf(opponentId));
        LanravoTelemetryFanOut.record("sync_opponent_lost_connection", properties, LanravoTelemetryFanOut.Severity.WARN);
        synchronized (LanravoSync.class) {
            // Dropped when no delegate is registered; delivery does not depend on the pause state.
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(TAG, "d", PREGAME_LOG + ON_OPPONENT_HAS_LOST_CONNECTION + " dropped");
            } else {
                LanravoSync.getDelegate().onOpponentHasLostConnection(opponentId);
            }
        }
    }

    @Override
    public void onOpponentHasReconnected(long opponentId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("opponentPlayerId", String.valueOf(opponentId));
        LanravoTelemetryFanOut.record("sync_opponent_reconnected", properties, LanravoTelemetryFanOut.Severity.INFO);
        synchronized (LanravoSync.class) {
            // Dropped when no delegate is registered, in the same way as a lost connection.
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(TAG, "d", PREGAME_LOG + ON_OPPONENT_HAS_RECONNECTED + " dropped");
            } else {
                LanravoSync.getDelegate().onOpponentHasReconnected(opponentId);
            }
        }
    }
}

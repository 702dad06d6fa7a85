/*
 * Forwards multiplayer sync queries and sends to YojimboSyncBridge and keeps one process-wide
 * delegate for sync events. registerSyncDelegate stores the delegate and then registers the
 * activity with the bridge. getDelegate returns whatever was stored last.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;

public final class LanravoSync {

    private static final String TAG = "LanravoSync";

    /**
     * Static, so a later registration replaces the earlier one for the whole process; it stays
     * null until the first registration.
     */
    private static SyncDelegate syncDelegate;

    public interface SyncDelegate {

        void onCurrentPlayerHasLeftMatch();

        void onCurrentPlayerHasLostConnection();

        void onCurrentPlayerHasReconnected();

        void onOpponentHasLeftMatch(long matchId);

        void onOpponentHasLostConnection(long matchId);

        void onOpponentHasReconnected(long matchId);

        void onMatchCompleted();

        void onDidReceiveData(byte[] data);
    }

    /**
     * Adds an overload that takes UnitySyncDataWrapper, but implementers must still provide the
     * inherited byte[] version.
     */
    public interface UnitySyncDelegate extends SyncDelegate {
        void onDidReceiveData(UnitySyncDataWrapper wrapper);
    }

    public static int getConnectedPlayerCount() {
        return YojimboSyncBridge.getConnectedPlayerCount();
    }

    public static long getCurrentPlayerId() {
        return YojimboSyncBridge.getCurrentPlayerId();
    }

    public static SyncDelegate getDelegate() {
        return syncDelegate;
    }

    public static long getOpponentPlayerId() {
        return YojimboSyncBridge.getOpponentPlayerId();
    }

    public static double getServerTime() {
        return YojimboSyncBridge.getServerTime();
    }

    public static long getTimeLeftForReconnection(long playerId) {
        return YojimboSyncBridge.getTimeLeftForReconnection(playerId);
    }

    /**
     * Synchronized so concurrent registrations run one at a time. A null delegate is accepted,
     * logged as "null" and stored, and the bridge registration still runs.
     */
    public static synchronized void registerSyncDelegate(SyncDelegate delegate, Activity activity) {
        String message = "registerSyncDelegate: ";
        message += (delegate == null) ? "null" : delegate.toString();
        ContraUtils.log(TAG, "d", message);
        syncDelegate = delegate;

        YojimboSyncBridge.registerSyncDelegate(activity);
    }

    public static void sendData(byte[] data) {
        YojimboSyncBridge.sendData(data);
    }

    public static boolean isMatchCompleted() {
        return YojimboSyncBridge.isMatchCompleted();
    }

}

/*
 * Measures round-trip latency to the game server by timing a HEAD request to its status path, and
 * reports it to React Native as a map holding the ping in milliseconds and whether the active
 * network is Wi-Fi. pingServer drives each probe: executeRequest stores the elapsed time in
 * mPingTime, a failure replaces it with LATENCY_DISCONNECT, and the result then updates the
 * class-wide recent and moving-average pings that the static getters expose. Those two statics are
 * shared by all instances, while mPingTime belongs to one instance.
 */
package com.lanravo.sync;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.inject.Inject;

@LanravoModule.LanravoModuleScope
public class NetworkConnectivityManager {

    private static final String IS_WIFI = "isWifi";
    private static final int MAX_LATENCY_DEFAULT = 3000; // default 3 seconds

    // Request timeout: the configured minimum ping strength (or the default) plus 500 ms
    private static final int MAX_LATENCY_TIME_MILLIS;

    static {
        int clientProperty = LanravoPreferences.getIntClientProperty("sync_rttb_min_ping_strength_millis");
        // A -1 from the client property is taken as unset; with the 3000 ms default this gives a
        // 3500 ms timeout.
        if (clientProperty == -1) {
            clientProperty = MAX_LATENCY_DEFAULT;
        }
        MAX_LATENCY_TIME_MILLIS = clientProperty + 500;
    }

    /**
     * Ping recorded for a failed probe; with the default timeout it is 3500 × 3500 = 12,250,000
     * ms, far above any real measurement yet small enough for the int cast in asWritableMap.
     */
    private static final int LATENCY_DISCONNECT = (MAX_LATENCY_TIME_MILLIS * MAX_LATENCY_TIME_MILLIS);
    private static final String PING = "ping";
    private static final String STATUS_AVAILABLE = "/status/available";
    private static final String HEAD = "HEAD";
    /**
     * Weight of the moving average in pingServer: each new sample counts for one tenth.
     */
    private final int COUNT = 10;

    /**
     * May be absent from the graph; isWifi treats null as not on Wi-Fi.
     */
    @Nullable
    @Inject
    ConnectivityManager mConnectivityManager;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    private static long recentPing = 0;
    private static long averagePing = 0;

    private long mPingTime;

    @Inject
    NetworkConnectivityManager() {
    }

    private WritableMap asWritableMap(long pingTime) {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putInt(PING, (int) pingTime);
        writableMap.putBoolean(IS_WIFI, isWifi());
        return writableMap;
    }

    /**
     * The clock starts before the connection is opened and stops once connect() returns, and no
     * response is read. On an exception mPingTime is left untouched and pingServer substitutes the
     * disconnect value. disconnect() sits in finally so the connection is released on both paths.
     */
    private void executeRequest(URL url) throws IOException {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setReadTimeout(MAX_LATENCY_TIME_MILLIS);
            connection.setConnectTimeout(MAX_LATENCY_TIME_MILLIS);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod(HEAD);
            connection.connect();
            mPingTime = System.currentTimeMillis() - start;
        } finally {
            connection.disconnect();
        }
    }

    public static long getAveragePing() {
        return averagePing;
    }

    public static long getRecentPing() {
        return recentPing;
    }

    private boolean isWifi() {
        // Emulators always report Wi-Fi, whatever the connectivity manager says.
        if (AppUtils.isEmulator()) {
            return true;
        }
        if (mConnectivityManager == null) {
            return false;
        }
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and its type is TYPE_WIFI.
        return !(netInfo == null || (netInfo.getType() != ConnectivityManager.TYPE_WIFI));
    }

    public WritableMap pingServer() {
        try {
            URL url = new URL(mLanravoPreferences.getLanravoGameUrl() + STATUS_AVAILABLE);
            executeRequest(url); // generic status endpoint
        } catch (MalformedURLException ignored) {
            ignored.printStackTrace();
            mPingTime = LATENCY_DISCONNECT;
        } catch (IOException ignored) { // this will trigger if the user is disconnected, or if the connection is really slow
            ignored.printStackTrace();
            mPingTime = LATENCY_DISCONNECT;
        }

        int count = COUNT;
        long avg = averagePing;

        recentPing = mPingTime;
        // Moving average seeded by the first sample. For example, avg 200 and a new 300 give (200
        // × 9 + 300) / 10 = 210, and integer division truncates. A stored average of 0 restarts
        // the seeding.
        averagePing = (avg == 0) ? mPingTime : ((avg * (count - 1)) + mPingTime) / count;

        return asWritableMap(mPingTime);
    }

}

package com.lanravo.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of YojimboSyncBridge (liblanravo_yojimbo_jni, whose code is not in
 * the tree), written for this build's tests: a plain loopback that lets the Java side run. The
 * library binds to the bridge's native methods, which only a Robolectric shadow can do for JVM code,
 * so it is one: a test runs with @Config(instrumentedPackages = "com.lanravo.sync", shadows =
 * YojimboNativeStandIn.class), where Robolectric also makes the bridge's System.loadLibrary a no-op.
 * It keeps the game data the game sent and hands the opponent's data to the bridge through the
 * upcall the library makes (onDidReceiveData on the bridge object it holds); it implements no other
 * native method. Create LanravoPreferences first (the bridge's class initializer reads it).
 */
@Implements(YojimboSyncBridge.class)
public class YojimboNativeStandIn {
    /** The object the library calls back on. */
    private static final YojimboSyncBridge UPCALLS = new YojimboSyncBridge();
    private static final List<byte[]> SENT = new ArrayList<>();

    @Implementation
    protected static void send_game_data(byte[] data, int length) {
        synchronized (SENT) {
            SENT.add(Arrays.copyOf(data, length));
        }
    }

    /** Data from the opponent arriving, as the library hands it to Java. */
    public static void receive(byte[] data) {
        UPCALLS.onDidReceiveData(data);
    }

    /** The last game data the game sent over the connection. */
    public static byte[] lastSent() {
        synchronized (SENT) {
            return SENT.isEmpty() ? null : SENT.get(SENT.size() - 1);
        }
    }
}

package com.lanravo.cloudgaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.storage.LanravoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A cloud-gaming session: the cloud launcher opens the SDK's deep-link screen with its launch
 * settings and its handshake (a PendingIntent it created); JS then talks to the cloud agent
 * through the MessageBroker (SKZCloudGaming.sendMessageCloud).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGamingLaunchTest {
    private static final String SETTINGS = "{\"update_login\":false,\"web_deposit_enabled\":true}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        // a new process: its broker is not registered
        MessageBroker.DefaultInstance = new MessageBroker();
        bridge = ReactBridgeHarness.signIn();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private void launchFrom(String creatorPackage) {
        PendingIntent handshake = PendingIntent.getBroadcast(app, 0, new Intent("handshake"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(handshake).setCreatorPackage(creatorPackage);
        Intent launch = new Intent(app, DeepLinkDispatcherActivity.class)
                .putExtra("HS", handshake)
                .putExtra("cg_launch_settings", SETTINGS);
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class, launch).create();
    }

    private RecordingCallback sendDeposit() {
        RecordingCallback sent = new RecordingCallback();
        bridge.call("SKZCloudGaming", "sendMessageCloud", "deposit", JavaOnlyMap.of("amount", 5.0), sent);
        return sent;
    }

    @Test
    public void launchByTheCloudLauncherLetsJsMessageTheCloudAgent() {
        launchFrom("com.lanravo.launcher");

        RecordingCallback sent = sendDeposit();
        assertNull(sent.arg(0));
        assertEquals(true, sent.arg(1));
        assertTrue(LanravoPreferences.instance(app).getIsCloudGaming());
    }

    @Test
    public void launchSettingsWithAnotherAppsHandshakeAreIgnored() {
        launchFrom("com.example.other");

        assertEquals(false, sendDeposit().arg(1));
        assertFalse(LanravoPreferences.instance(app).getIsCloudGaming());
    }
}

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
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.storage.LanravoPreferences;

import java.util.concurrent.atomic.AtomicReference;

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

    @Test
    public void eachLocationRequestAnswersWithTheLocationTheClientSendsBack() {
        launchFrom("com.lanravo.launcher");

        assertEquals("1.000000", requestLocation("1.0"));
        assertEquals("3.000000", requestLocation("3.0"));
    }

    /**
     * The SDK asks for the player's location (LocationUtils, off the main thread as the modules
     * do); the cloud client answers the request with this latitude. The latitude the SDK got.
     */
    private String requestLocation(String latitude) {
        int requests = locationRequests();
        AtomicReference<String> location = new AtomicReference<>();
        new Thread(() -> LanravoApplicationDelegate.getLocationUtils().getForceUpdatedLocation(location::set)).start();
        ReactBridgeHarness.runUntil(() -> locationRequests() > requests);
        app.sendBroadcast(new Intent(MessageBroker.INCOMING_ACTION_NAME).putExtra("payload",
                "{\"topic\":\"LOCATION_UPDATED\",\"data\":{\"latitude\":" + latitude + ",\"longitude\":2.0}}"));
        ReactBridgeHarness.runUntil(() -> location.get() != null);
        return location.get().split(",")[0];
    }

    private int locationRequests() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (MessageBroker.OUTGOING_ACTION_NAME.equals(sent.getAction())
                    && sent.getStringExtra("payload").contains("LOCATION_REQUESTED")) {
                count++;
            }
        }
        return count;
    }
}

package com.lanravo.cloudgaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonObject;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.User;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.StandInAccounts;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A cloud-gaming session: the cloud launcher opens the SDK's deep-link screen with its launch
 * settings and its handshake (a PendingIntent it created); JS then talks to the cloud agent
 * through the MessageBroker (SKZCloudGaming.sendMessageCloud).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGamingLaunchTest {
    private static final String SETTINGS = "{\"update_login\":false,\"web_deposit_enabled\":true}";
    private static final String JOIN_LINK = "lanravo://joinTournament/?templateId=7";

    private final Application app = RuntimeEnvironment.getApplication();
    private ReactBridgeHarness bridge;
    private SdkSession session;

    @Before
    public void setUp() {
        // a new process: its broker is not registered
        MessageBroker.DefaultInstance = new MessageBroker();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
        if (bridge != null) {
            bridge.stop();
        }
        if (session != null) {
            session.stop();
        }
    }

    private ActivityController<DeepLinkDispatcherActivity> launchFrom(String creatorPackage, String settings, String link) {
        PendingIntent handshake = PendingIntent.getBroadcast(app, 0, new Intent("handshake"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(handshake).setCreatorPackage(creatorPackage);
        Intent launch = new Intent(app, DeepLinkDispatcherActivity.class)
                .setData(link == null ? null : Uri.parse(link))
                .putExtra("HS", handshake)
                .putExtra("cg_launch_settings", settings);
        return Robolectric.buildActivity(DeepLinkDispatcherActivity.class, launch).create();
    }

    private RecordingCallback sendDeposit(ReactBridgeHarness bridge) {
        RecordingCallback sent = new RecordingCallback();
        bridge.call("SKZCloudGaming", "sendMessageCloud", "deposit", JavaOnlyMap.of("amount", 5.0), sent);
        return sent;
    }

    /**
     * The launcher starts a session for its player (a refresh token the server issued it) with a
     * tournament link, on Android 14 (receivers must say whether they are exported): the SDK comes
     * up as that player without making a new one, the link goes on to home, and the launcher's
     * messages keep reaching the SDK once the loading screen is gone.
     */
    @Test
    public void cloudLauncherSignsItsPlayerInAndKeepsMessagingTheSdk() throws Exception {
        session = SdkSession.newProcess();
        String playerId = StandInAccounts.createPlayer(session.server, "cloudplayer", "cloud@example.com", "secret1");
        String settings = "{\"update_login\":true,\"user_id\":\"" + playerId + "\",\"username\":\"cloudplayer\","
                + "\"refresh_token\":\"" + StandInAccounts.grant(session.server, "cloudplayer", "secret1").get("refresh_token").getAsString() + "\",\"web_deposit_enabled\":true}";
        System.setProperty("robolectric.validateReceiverExportFlags", "true");

        ActivityController<DeepLinkDispatcherActivity> loading = launchFrom("com.lanravo.launcher", settings, JOIN_LINK);
        loading.start().postCreate(null).resume().visible();
        Intent toHome = session.nextActivity(loading.get());
        assertEquals(JOIN_LINK, toHome.getDataString());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();

        User player = LanravoUserPreferences.instance(app).getUser();
        assertEquals(playerId, player.getId());
        assertEquals("cloudplayer", player.getUsername());
        // the only account on the server is the launcher's own: the SDK made none
        assertEquals(1, session.server.users().size());
        List<JsonObject> grants = session.server.grants();
        assertEquals(playerId, grants.get(grants.size() - 1).get("user_id").getAsString());
        assertEquals(grants.get(grants.size() - 1).get("access_token").getAsString(),
                LanravoPreferences.instance(app).getGrant().accessToken);

        // the loading screen is gone; on a device a receiver registered through it goes with it
        // (Robolectric gives every screen the application's context and keeps its receivers)
        loading.pause().stop().destroy();
        if (ReflectionHelpers.getField(MessageBroker.DefaultInstance, "context") == loading.get()) {
            app.unregisterReceiver(MessageBroker.DefaultInstance);
        }
        assertEquals("1.000000", requestLocation("1.0"));
        // and JS on home messages the cloud agent
        RecordingCallback sent = sendDeposit(ReactBridgeHarness.over(session.server, home));
        assertNull(sent.arg(0));
        assertEquals(true, sent.arg(1));
    }

    @Test
    public void launchSettingsWithAnotherAppsHandshakeAreIgnored() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        launchFrom("com.example.other", SETTINGS, null);

        assertEquals(false, sendDeposit(bridge).arg(1));
        assertFalse(LanravoPreferences.instance(app).getIsCloudGaming());
    }

    @Test
    public void eachLocationRequestAnswersWithTheLocationTheClientSendsBack() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        launchFrom("com.lanravo.launcher", SETTINGS, null);

        assertEquals("1.000000", requestLocation("1.0"));
        assertEquals("3.000000", requestLocation("3.0"));
    }

    @Test
    public void aDestroyedLocationProviderNoLongerTakesTheClientsLocation() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        launchFrom("com.lanravo.launcher", SETTINGS, null);
        CloudGamingLocationProvider provider =
                (CloudGamingLocationProvider) LanravoApplicationDelegate.getLocationUtils().getLocationProvider();
        Location before = provider.getLastLocation();

        provider.destroy();
        app.sendBroadcast(new Intent(MessageBroker.INCOMING_ACTION_NAME).putExtra("payload",
                "{\"topic\":\"LOCATION_UPDATED\",\"data\":{\"latitude\":5.0,\"longitude\":2.0}}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(before, provider.getLastLocation());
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

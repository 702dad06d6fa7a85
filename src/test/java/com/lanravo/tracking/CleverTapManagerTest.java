package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** CleverTap and the SDK's player: what reaches the CleverTap instance the server's settings started. */
@RunWith(RobolectricTestRunner.class)
public class CleverTapManagerTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the static stands for a new process, so the instance must be built again from
        // this launch's settings.
        ReflectionHelpers.setStaticField(CleverTapManager.class, "sInstance", null);
        // the game's CleverTap account, as the server's settings give it
        bridge = ReactBridgeHarness.launch(server -> {
            server.settings().put("tracking_clevertap_enabled", "true");
            server.settings().put("clevertap_app_id", "TEST-R78-ZZZ-5Z7Z");
            server.settings().put("clevertap_auth", "test-token");
        });
        // Every test reads cleverTap() directly, so setUp waits until the manager has created the
        // instance; before that it returns null.
        ReactBridgeHarness.runUntil(() -> cleverTap() != null);
    }

    @Test
    public void tokenFirebaseRenewsIsRegisteredWithCleverTapForTheSignedInPlayer() throws Exception {
        // as FCM does: to the one service of the app that declares the messaging event
        Application app = RuntimeEnvironment.getApplication();
        // The service is found through the messaging intent filter of the app's own package, so
        // the test reaches whichever service the manifest declares; an empty list fails at
        // services.get(0) with an index error.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        service.onNewToken("fcm-token-7");

        // (CleverTap keeps one instance per account in the process, with an earlier test's token)
        ReactBridgeHarness.runUntil(() -> "fcm-token-7".equals(cleverTap().getDevicePushToken(PushConstants.PushType.FCM)));
    }

    @Test
    public void playerIdentifiedByJsIsLoggedInAndRecorded() {
        bridge.call("LanravoCleverTap", "identifyUser", JavaOnlyMap.of("Identity", "player-1001", "Name", "Ann"));

        // identifyUser must record exactly one UserIdentified event on the instance; runUntil
        // polls until the count reaches 1.
        ReactBridgeHarness.runUntil(() -> cleverTap().getCount("UserIdentified") == 1);
    }

    @Test
    public void inboxOpenedByJsCountsItsMessages() {
        RecordingPromise before = new RecordingPromise();
        // The count is asked for before initializeInbox and must come back as -1 while the inbox
        // is not set up.
        bridge.call("LanravoCleverTap", "getInboxMessageCount", before);
        bridge.call("LanravoCleverTap", "initializeInbox");

        // Once the instance reports a count of 0 or more, the inbox is ready and the same bridge
        // call must resolve to 0.
        ReactBridgeHarness.runUntil(() -> cleverTap().getInboxMessageCount() >= 0);
        RecordingPromise after = new RecordingPromise();
        bridge.call("LanravoCleverTap", "getInboxMessageCount", after);
        assertEquals(-1, before.value);
        assertEquals(0, after.value);
    }

    private static CleverTapAPI cleverTap() {
        // Reads the manager's private static through reflection; it is null until the manager has
        // built an instance.
        return ReflectionHelpers.getStaticField(CleverTapManager.class, "sInstance");
    }
}

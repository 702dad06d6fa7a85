package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The attribution trackers as LanravoTrackingManager drives them: Kochava and Singular (stand-ins
 * that log what they are given), AppsFlyer (the served library), and the events the AppsFlyer part
 * tracks into the SDK's own ingestion.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoTrackingManagerTest extends TrackingTestEnv {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A production game whose server settings enable the three trackers, with their keys. */
    private void startProductionGameWithTrackers(Map<String, String> moreSettings) {
        SdkTestEnv.hostManifest(LanravoPreferences.LANRAVO_PRODUCTION_URL, ExampleGameActivity.class);
        // Copied into a HashMap because Map.of is immutable and putAll must add a test's extra
        // settings.
        Map<String, String> settings = new HashMap<>(Map.of("tracking_kochava_enabled", "true",
                "tracking_singular_enabled", "true", "singular.clientId", "client", "singular.clientSecret", "secret",
                "tracking_appsflyer_enabled", "true", "appsflyer_auth", "dev-key"));
        settings.putAll(moreSettings);
        TrackingTestEnv.serverSettings(settings);
        TrackingTestEnv.startSdk(server.url());
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The whole message must match; a line that only contains the text does not count.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void depositReachesEveryStartedTrackerWithItsAmountAndCurrency() {
        startProductionGameWithTrackers(Map.of());
        LanravoTrackingManager.initTracker(app);
        // AppsFlyer's counter is static and outlives a test, so a baseline is taken and the send
        // must add exactly one.
        int appsFlyerSent = AppsFlyerManager.getEventsAttempted();

        LanravoTrackingManager.sendDepositEvent(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_DEPOSIT, 9.99, "USD", app);

        // Each tracker gets amount and currency in its own form: Kochava as price and currency in
        // one line, Singular as a key-value list.
        assertTrue(logged("KochavaTracker", "event Deposit price 9.99 USD"));
        assertTrue(logged("Singular", "event Deposit [price, 9.99, currency, USD]"));
        assertEquals(appsFlyerSent + 1, (int) AppsFlyerManager.getEventsAttempted());
        SdkTestEnv.runUntil(() -> TrackingTestEnv.received(server, "SKZ_TRACKING_APPSFLYER_DEPOSIT_EVENT") != null,
                Duration.ofSeconds(60));
    }

    @Test
    public void signInLinksTheUserEverywhereAndSendsTheLoginEventLater() {
        startProductionGameWithTrackers(Map.of());
        LanravoTrackingManager.initTracker(app);

        // Links user 1001 at once in all three trackers, while the login_identity event is sent
        // later: none is logged right after, and one is logged after 5 s on the clock.
        LanravoTrackingManager.sendIdentityLinkEvent("1001", true, true, app);

        assertTrue(logged("KochavaTracker", "identity link [lanravo_userId]"));
        assertTrue(logged("Singular", "custom user id 1001"));
        assertEquals("1001", AppsFlyerManager.getLastLinkedId());
        assertFalse(logged("Singular", "event login_identity"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(logged("Singular", "event login_identity"));
        // The expected Kochava line ends in a space, and logged compares whole messages, so that
        // space must be kept.
        assertTrue(logged("KochavaTracker", "event login_identity "));
        SdkTestEnv.runUntil(() -> TrackingTestEnv.received(server, "SKZ_TRACKING_APPSFLYER_LOGIN_IDENTITY_EVENT") != null,
                Duration.ofSeconds(60));
        JsonObject attributes = TrackingTestEnv.received(server, "SKZ_TRACKING_APPSFLYER_LOGIN_IDENTITY_EVENT")
                .getAsJsonObject("attributes");
        assertEquals("1001", attributes.get("lanravo_userId").getAsString());
        // The login event's attributes carry the user id and the guest flag as strings.
        assertEquals("true", attributes.get("isGuestUser").getAsString());
    }

    @Test
    public void noTrackerStartsOutsideProductionOrInCloudGamingAndTheirEventsAreSkipped() throws Exception {
        TrackingTestEnv.serverSettings(Map.of("tracking_kochava_enabled", "true", "tracking_singular_enabled", "true",
                "singular.clientId", "client", "singular.clientSecret", "secret",
                "tracking_appsflyer_enabled", "true", "appsflyer_auth", "dev-key"));
        TrackingTestEnv.startSdk(server.url());
        LanravoTrackingManager.initTracker(app);
        LanravoPreferences.instance(app).setIsCloudGaming(true);
        SdkTestEnv.hostManifest(LanravoPreferences.LANRAVO_PRODUCTION_URL, ExampleGameActivity.class);
        LanravoTrackingManager.initTracker(app);
        // Skip counters are static, so they are read after both initTracker calls and the single
        // deposit must add exactly one skip per tracker.
        int kochavaSkipped = TrackManager.getSkippedEvents();
        int singularSkipped = SingularManager.getSkippedEvents();
        int appsFlyerSkipped = AppsFlyerManager.getSkippedEvents();

        LanravoTrackingManager.sendDepositEvent(LanravoTrackingManager.SKZ_TRACKING_EVENT_NAME_DEPOSIT, 9.99, "USD", app);

        assertFalse(TrackManager.getIsKochavaInitialized() || SingularManager.getIsSingularInitialized()
                || AppsFlyerManager.getIsAppsFlyerInitialized());
        assertEquals(kochavaSkipped + 1, (int) TrackManager.getSkippedEvents());
        assertEquals(singularSkipped + 1, (int) SingularManager.getSkippedEvents());
        assertEquals(appsFlyerSkipped + 1, (int) AppsFlyerManager.getSkippedEvents());
        // The skipped deposit must also leave no Kochava log line.
        assertFalse(logged("KochavaTracker", "event Deposit price 9.99 USD"));
    }
}

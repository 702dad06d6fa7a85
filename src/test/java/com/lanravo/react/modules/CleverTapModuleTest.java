/*
 * Checks the CleverTap bridge module against the SDK instance that CleverTapManager creates once
 * the server's settings enable tracking. Each test resets that static instance, launches with the
 * settings, and waits until a new instance exists. It then compares what JS sends or asks for with
 * what the instance reports.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;
import com.lanravo.tracking.CleverTapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** LanravoCleverTap: JS's profile updates, events and lookups, through the SDK's CleverTap instance. */
@RunWith(RobolectricTestRunner.class)
public class CleverTapModuleTest {
    private static final String MODULE = "LanravoCleverTap";

    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        // Cleared by reflection so an instance left by an earlier test can't satisfy the waits
        // below; the launch must build a new one from these settings.
        ReflectionHelpers.setStaticField(CleverTapManager.class, "sInstance", null);
        // the game's CleverTap account, as the server's settings give it
        bridge = ReactBridgeHarness.launch(server -> {
            server.settings().put("tracking_clevertap_enabled", "true");
            server.settings().put("clevertap_app_id", "TEST-R78-ZZZ-5Z7Z");
            server.settings().put("clevertap_auth", "test-token");
        });
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private static CleverTapAPI cleverTap() {
        // Reads the same static field, so it returns null until the manager has created the
        // instance.
        return ReflectionHelpers.getStaticField(CleverTapManager.class, "sInstance");
    }

    @Test
    public void profileAndEventsFromJsReachCleverTap() {
        // Calls made before the instance exists would have nothing to reach, so the test waits for
        // it first.
        ReactBridgeHarness.runUntil(() -> cleverTap() != null);
        bridge.call(MODULE, "profileSet", JavaOnlyMap.of("Favourite", "chess"));
        bridge.call(MODULE, "recordEvent", "TOURNAMENT_JOINED", JavaOnlyMap.of("fee", 2.0));

        // Profile and event writes land asynchronously, so the test polls until the property and
        // the event count show them instead of asserting once.
        ReactBridgeHarness.runUntil(() -> "chess".equals(cleverTap().getProperty("Favourite")));
        ReactBridgeHarness.runUntil(() -> cleverTap().getCount("TOURNAMENT_JOINED") == 1);
    }

    @Test
    public void lookupsAnswerFromCleverTap() {
        // The id can still be null for a while after the instance appears; waiting for it keeps
        // the two lookups comparable.
        ReactBridgeHarness.runUntil(() -> cleverTap() != null && cleverTap().getCleverTapID() != null);
        RecordingPromise id = new RecordingPromise();
        bridge.call(MODULE, "getCleverTapId", id);
        RecordingPromise visits = new RecordingPromise();
        bridge.call(MODULE, "getTotalVisits", visits);

        assertEquals(cleverTap().getCleverTapID(), id.value);
        assertNotNull(id.value);
        // The module answers the visit count as a string, so the SDK's number is converted before
        // comparing.
        assertEquals(String.valueOf(cleverTap().getTotalVisits()), visits.value);
    }
}

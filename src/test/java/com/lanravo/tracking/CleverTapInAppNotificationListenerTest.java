package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.react.ReactBridgeHarness;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * CleverTap set up from the backend's settings at start; the player taps a button of a CleverTap
 * in-app banner, and CleverTap calls the button listener the SDK gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class CleverTapInAppNotificationListenerTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void bannerButtonTapIsSentToJs() throws Exception {
        // a new process: CleverTap is not set up yet
        ReflectionHelpers.setStaticField(CleverTapManager.class, "sInstance", null);
        bridge = ReactBridgeHarness.signIn(server -> {
            server.settings().put("tracking_clevertap_enabled", "true");
            server.settings().put("clevertap_app_id", "TEST-R78-ZZZ-987Z");
            server.settings().put("clevertap_auth", "abc-def");
        });
        Application app = RuntimeEnvironment.getApplication();
        // The listener comes from the callback manager of the instance CleverTapManager holds, so
        // the tap goes to the same object the banner would call.
        InAppNotificationButtonListener listener = CleverTapManager.getCleverTapInstance(app)
                .getCoreState().getCallbackManager().getInAppNotificationButtonListener();

        HashMap<String, String> button = new HashMap<>();
        button.put("wzrk_dl", "lanravo://showStore");
        button.put("wzrk_id", "1700000000_20240101");
        listener.onInAppButtonClick(button);
        // Draining the main looper runs anything the tap queued there, so the event count below
        // sees it.
        shadowOf(Looper.getMainLooper()).idle();

        List<ReactBridgeHarness.Event> events = bridge.events("CleverTapInAppBannerAction");
        assertEquals(1, events.size());
        // The event data is read as a ReadableMap, the form a native module hands to JS.
        ReadableMap action = (ReadableMap) events.get(0).data;
        assertEquals("button_click", action.getString("type"));
        assertEquals("lanravo://showStore", action.getString("wzrk_dl"));
    }
}

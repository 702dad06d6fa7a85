/*
 * Checks that LanravoDebug's getContraString is a blocking synchronous bridge method. It also
 * checks that the summary it returns names the SDK version, the signed-in player's username and
 * the app's package name.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactMethod;
import com.lanravo.model.User;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LanravoDebug: the SDK's debug summary (versions, environment, player), read by JS synchronously. */
@RunWith(RobolectricTestRunner.class)
public class LanravoDebugTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void getContraStringReturnsTheDebugSummaryToJs() throws Exception {
        // a value reaches JS only from a synchronous method; an asynchronous one's is dropped
        assertTrue(LanravoDebug.class.getMethod("getContraString").getAnnotation(ReactMethod.class).isBlockingSynchronousMethod());

        // Because the method is synchronous, the harness hands its return value straight back to
        // the test.
        String text = (String) bridge.call("LanravoDebug", "getContraString");

        // The username is read from the stored user preferences, so the summary must reflect the
        // signed-in player.
        User user = LanravoUserPreferences.instance(bridge.activity).getUser();
        assertTrue(text, text.contains("2026.0.14"));
        assertTrue(text, text.contains(user.getUsername()));
        assertTrue(text, text.contains(bridge.activity.getPackageName()));
    }
}

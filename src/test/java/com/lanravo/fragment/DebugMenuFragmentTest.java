/*
 * Calls LanravoModule's showSDKVersionInfo through the JS bridge harness over the home screen,
 * then checks the debug menu that opens. HomeScreens supplies home and the session whose server
 * backs the bridge.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's version menu, opened from JS. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuFragmentTest extends HomeScreens {
    /** JS's "SDK version" opens the menu with the SDK version and the player; OK closes it. */
    @Test
    public void versionInfoFromJsShowsTheSdkAndThePlayer() {
        ReactBridgeHarness bridge = ReactBridgeHarness.over(session.server, home);

        bridge.call("LanravoModule", "showSDKVersionInfo");

        DebugMenuFragment menu = HomeScreens.shown(home, DebugMenuFragment.class);
        String text = ((TextView) menu.getView().findViewById(R.id.debug_menu_text)).getText().toString();
        // The menu text must contain this exact version string.
        assertTrue(text, text.contains("2026.0.14"));
        // The username comes from the user stored on this device.
        assertTrue(text, text.contains(LanravoUserPreferences.instance(home).getUser().getUsername()));
        HomeScreens.tap(menu.getView().findViewById(R.id.debug_menu_ok));
        // OK must remove the menu from the home screen.
        HomeScreens.gone(home, DebugMenuFragment.class);
    }
}

package com.lanravo.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.R;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.util.LanravoConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LanravoReactBridge: the React root view of the home screen and the props JS starts with. */
@RunWith(RobolectricTestRunner.class)
public class LanravoReactBridgeTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void homeScreenStartedAfterASubmittedScoreStartsSuspended() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        // the home screen as returnToLanravo starts it after a match (LanravoControlCenter)
        Intent afterMatch = new Intent(bridge.toHome).putExtra("plow_type", 123);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, afterMatch).setup().get();

        ReactRootView root = (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
        Bundle props = root.getAppProperties();
        assertTrue(props.getBoolean("didSubmitScore"));
        assertTrue(props.getBoolean("suspendedHomeScreenState"));
    }

    /** A sign-in refused for the player's location opens the locked-out screen, told its mode. */
    @Test
    public void playerLockedOutByLocationGetsTheLockedOutModal() throws Exception {
        bridge = ReactBridgeHarness.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // as LoginUtil.checkAppDisabled does on the server's invalid_location answer
        AppDisabledActivity.displayAppDisabled(app, LanravoConstants.AppDisabledMode.INVALID_CURRENCY);
        AppDisabledActivity screen = Robolectric.buildActivity(AppDisabledActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        ReactRootView root = (ReactRootView) ((ViewGroup) screen.findViewById(R.id.react_container)).getChildAt(0);
        assertEquals("LockedOutModalScreen", root.getJSModuleName());
        assertEquals("INVALID_CURRENCY", root.getAppProperties().getString("lockedOutMode"));
    }
}

package com.lanravo.react;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}

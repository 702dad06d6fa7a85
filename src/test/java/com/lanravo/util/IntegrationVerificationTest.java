/*
 * Checks that the SDK's start-up integration check rejects a game activity that does not extend a
 * Lanravo activity. PlainGameActivity is installed as the host game and Lanravo is launched from
 * it. The loading screen is then driven until it starts its next activity. That activity must be
 * the app-disabled screen in INTEGRATION_ERROR mode, with a message naming both the class and the
 * required base classes.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;

import org.example.plaingame.PlainGameActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The integration checks the SDK runs when it starts. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationVerificationTest {
    private SdkSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * A game activity that does not extend a Lanravo activity stops the start-up on the
     * app-disabled screen with the integration error.
     */
    @Test
    public void gameActivityThatIsNotALanravoActivityStopsTheStart() throws Exception {
        session = SdkSession.newProcess();
        // Registers PlainGameActivity as the host's game against this session's server, so the
        // check inspects that class and not ExampleGameActivity.
        SdkTestEnv.installHostGame(session.server.url(), PlainGameActivity.class);
        PlainGameActivity game = Robolectric.buildActivity(PlainGameActivity.class).setup().get();
        Lanravo.launch(game);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity shadowLoading = shadowOf(loading);
        // The check runs during loading, off the test's thread; 30 seconds bounds the wait for the
        // loading screen's next start.
        SdkTestEnv.runUntil(() -> shadowLoading.peekNextStartedActivityForResult() != null, Duration.ofSeconds(30));

        Intent disabled = shadowLoading.getNextStartedActivityForResult().intent;
        assertEquals(AppDisabledActivity.class.getName(), disabled.getComponent().getClassName());
        assertEquals(LanravoConstants.AppDisabledMode.INTEGRATION_ERROR.name(),
                disabled.getStringExtra(AppDisabledActivity.EXTRA_MODE));
        // The message is matched by substrings, so wording around the base-class rule and the
        // class name can change without failing the test.
        assertTrue(disabled.getStringExtra(AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE)
                .contains("must inherit from LanravoActivity or LanravoNativeActivity"));
        assertTrue(disabled.getStringExtra(AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE)
                .contains("The PlainGameActivity class"));
    }
}

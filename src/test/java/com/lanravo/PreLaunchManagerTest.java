package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PreLaunchManagerTest {
    private SdkSession session;

    @After
    public void tearDown() {
        session.stop();
    }

    /**
     * The settings fetched for the player at sign-in are cached for that player; the home screen
     * finds the cache is theirs and does not ask the server for them again.
     */
    @Test
    public void homeScreenUsesTheSettingsCachedForThePlayerAtSignIn() throws Exception {
        session = SdkSession.launchToHome();
        // the home screen has set itself up (its check-in is among the last of its requests)
        SdkTestEnv.runUntil(() -> !session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/checkin").isEmpty(),
                Duration.ofSeconds(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);

        List<StandInServer.RecordedRequest> requests = session.server.requests();
        int settingsAfterSignIn = 0;
        boolean signedIn = false;
        for (StandInServer.RecordedRequest request : requests) {
            signedIn |= request.path.equals("/oauth/token");
            if (signedIn && request.method.equals("GET") && request.path.equals("/v1/settings")) {
                settingsAfterSignIn++;
            }
        }
        assertEquals(1, settingsAfterSignIn);
    }
}

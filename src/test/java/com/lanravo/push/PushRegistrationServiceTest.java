/*
 * Checks that a push token from either source reaches the server tied to the signed-in player. The
 * game's registerPushToken call and Firebase's onNewToken each only ask Android to start
 * PushRegistrationService. runRegistration finds that start request, runs the service and waits
 * until the server has a token, and assertRegistered then checks the single stored entry.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push token reaches the server for the signed-in player, through PushRegistrationService as
 * Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationServiceTest {
    private SdkSession sdk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // launch() brings up the SDK with a player signed in, whose id the stored tokens are
        // checked against.
        sdk = SdkSession.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void tokenTheGameRegistersIsSentForThePlayer() {
        Lanravo.registerPushToken(app, "game-token-1");
        runRegistration();
        assertRegistered("game-token-1");
    }

    @Test
    public void tokenFirebaseRenewsIsSentForThePlayer() {
        Robolectric.buildService(PushListenerService.class).create().get().onNewToken("fcm-token-2");
        runRegistration();
        assertRegistered("fcm-token-2");
    }

    /** Starts the registration service the SDK asked for, as Android does, and waits for its request. */
    private void runRegistration() {
        Intent started;
        // Other services may have been started first, so the queue is read until it holds the
        // registration service or runs out.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !PushRegistrationService.class.getName().equals(started.getComponent().getClassName()));
        if (started == null) {
            throw new AssertionError("PushRegistrationService was not started");
        }
        // Robolectric does not run a requested service by itself, so the service is created and
        // given onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(PushRegistrationService.class, started).create().startCommand(0, 1);
        // The request to the server does not finish during startCommand, so the test waits up to
        // 10 seconds for a token to arrive.
        SdkTestEnv.runUntil(() -> !sdk.server.pushTokens().isEmpty(), Duration.ofSeconds(10));
    }

    private void assertRegistered(String token) {
        // Exactly one token must be stored, so a token registered twice would fail this check.
        assertEquals(1, sdk.server.pushTokens().size());
        assertEquals(token, sdk.server.pushTokens().get(0).get("token").getAsString());
        assertEquals(LanravoUserPreferences.instance(app).getUser().getId(),
                sdk.server.pushTokens().get(0).get("user_id").getAsString());
    }
}

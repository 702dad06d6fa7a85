/*
 * Starts a running SDK with SdkSession.launch and stores an already expired grant whose refresh
 * token the server does not know. It then makes one user request and waits for its callback. The
 * checks read the decoded body of the last token request and the last grant the server issued.
 * Together they show the SDK signed the same player in with the stored password and kept the
 * resulting access token.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.testing.StandInAccounts;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.LanravoError;
import standin.StandInServer;

/**
 * The token refresh fallback: when the session has expired and the server rejects the refresh
 * token, the SDK signs the player in again with the password stored for the account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCommonSsoFallbackTest {
    private SdkSession sdk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void rejectedRefreshSignsInAgainWithTheStoredPassword() throws Exception {
        // alice is signed in on this device with her account stored, and her session has expired
        String aliceId = StandInAccounts.createSignedInPlayer(sdk.server, "alice", "alice@example.com", "secret1");
        OAuthApi.Grant expired = new OAuthApi.Grant();
        expired.accessToken = "expired-token";
        expired.refreshToken = "revoked-refresh-token";
        expired.expiresIn = 3600L;
        // Saved two hours ago with a lifetime of 3600 seconds, the grant expired an hour before
        // the request starts.
        LanravoPreferences.instance(app).updateGrant(expired, System.currentTimeMillis() - 2 * 3600 * 1000L);

        // the next request the SDK makes
        AtomicReference<Object> answer = new AtomicReference<>();
        LanravoApplicationDelegate.getApiClient().user().getUser(new LanravoCallback<User>(null, false) {
            @Override
            public void success(User user) {
                answer.set(user);
            }

            @Override
            public void failure(LanravoError error) {
                answer.set(error);
            }
        });
        // runUntil drives the SDK until the callback has set an answer, for up to 30 seconds.
        SdkTestEnv.runUntil(() -> answer.get() != null, Duration.ofSeconds(30));

        List<StandInServer.RecordedRequest> tokens = sdk.server.requests("POST", "/oauth/token");
        // The token body is form-encoded, so it is decoded before the username and password are
        // matched.
        String last = URLDecoder.decode(tokens.get(tokens.size() - 1).body, StandardCharsets.UTF_8);
        assertTrue(last, last.contains("grant_type=password") && last.contains("username=alice") && last.contains("password=secret1"));
        // The newest grant the server issued belongs to alice, and its access token is the one now
        // stored on the device.
        assertEquals(aliceId, sdk.server.grants().get(sdk.server.grants().size() - 1).get("user_id").getAsString());
        assertEquals(sdk.server.grants().get(sdk.server.grants().size() - 1).get("access_token").getAsString(),
                LanravoPreferences.instance(app).getGrant().accessToken);
    }
}

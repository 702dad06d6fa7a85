/*
 * Drives provider sign-in from start to finish under Robolectric. openAuth is called first so that
 * a promise is pending, and the redirect activity is then built from a deep link that carries the
 * code. The code from the resolved promise goes to saveUserAccount, and the test waits for its
 * callback. It then reads the token requests and issued grants recorded by the server, reached
 * through the session inherited from HomeScreens, to check what the SDK sent and what it stored.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactViewAuthenticationModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkTestEnv;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Sign-in with an identity provider: JS opens the provider's page (ReactViewAuthenticationModule
 * .openAuth), the provider redirects to FederatedAuthenticationActivity with the token, JS gets it
 * from the promise and hands it to the SDK (LanravoModule.saveUserAccount), which exchanges it for
 * a grant.
 */
@RunWith(RobolectricTestRunner.class)
public class FederatedAuthenticationActivityTest extends HomeScreens {
    /**
     * The same application backs the React context and the LanravoPreferences read at the end.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void redirectTokenIsExchangedForTheProvidersPlayer() {
        ReactApplicationContext context = new ReactApplicationContext(app);
        RecordingPromise promise = new RecordingPromise();
        // Opening the page first leaves this promise pending; the test expects the redirect
        // activity built next to resolve it.
        new ReactViewAuthenticationModule(context).openAuth("https://id.example/authorize", "lanravo-game://auth",
                JavaOnlyMap.of("client_id", "game"), promise);

        // setup() takes the activity through create, start and resume with a VIEW intent on the
        // redirect URI; the code query parameter should come back in the promise's map under
        // "code".
        Robolectric.buildActivity(FederatedAuthenticationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lanravo-game://auth?code=id-token-123"))).setup();
        assertTrue(promise.resolved);
        ReadableMap result = (ReadableMap) promise.value;
        assertEquals("success", result.getString("type"));

        RecordingCallback callback = new RecordingCallback();
        new LanravoModule(context).saveUserAccount(result.getString("code"), "apple", callback);
        // saveUserAccount answers through a callback, so the test polls for up to 20 seconds until
        // it has been invoked.
        SdkTestEnv.runUntil(callback::invoked, Duration.ofSeconds(20));

        // A null first argument and a true second argument are what the test counts as a
        // successful save.
        assertNull(callback.arg(0));
        assertEquals(true, callback.arg(1));
        // Taking the last recorded POST keeps the checks on this exchange even if the list also
        // holds earlier token requests.
        List<StandInServer.RecordedRequest> tokens = session.server.requests("POST", "/oauth/token");
        // Decoding the form body as UTF-8 lets the checks match the raw token and provider name
        // rather than their percent-encoded form.
        String body = URLDecoder.decode(tokens.get(tokens.size() - 1).body, StandardCharsets.UTF_8);
        assertTrue(body, body.contains("assertion=id-token-123"));
        assertTrue(body, body.contains("auth_type=apple"));
        // the SDK now holds the provider player's grant
        String issued = session.server.grants().get(session.server.grants().size() - 1).get("access_token").getAsString();
        // The newest grant issued by the server must equal the one now stored, which shows the
        // exchange's result was kept and not only requested.
        assertEquals(issued, LanravoPreferences.instance(app).getGrant().accessToken);
    }
}

/*
 * Tests the SDK's first launch under Robolectric against a local server. In one case the game's
 * play button leads through the loading screen to a React Native home. In the other, a
 * cross-platform host names its game only at run time and must sign in with that id. setUp creates
 * a new SDK session for each test and tearDown stops it.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LanravoLaunchTest {
    private SdkSession sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.newProcess();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /** The game's button: loading signs a new player in on the server and opens home with React Native. */
    @Test
    public void launchSignsANewPlayerInAndOpensHome() {
        StandInServer server = sdk.server;
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.findViewById(ExampleGameActivity.PLAY_BUTTON_ID).performClick();

        // Checking the request code makes sure the loading screen is started for a result under
        // the SDK's own code.
        ShadowActivity.IntentForResult toLoading = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoadingActivity.class.getName(), toLoading.intent.getComponent().getClassName());
        assertEquals(Lanravo.START_LANRAVO_CODE, toLoading.requestCode);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, toLoading.intent).setup().get();
        ShadowActivity shadowLoading = shadowOf(loading);
        // Polls for up to 60 seconds, because loading starts home only after its network work
        // completes.
        SdkTestEnv.runUntil(() -> shadowLoading.peekNextStartedActivityForResult() != null, Duration.ofSeconds(60));
        Intent toHome = shadowLoading.getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // A single user means the launch created exactly one player, whose id must also be stored
        // locally and appear in the first grant the server issued.
        assertEquals(1, server.users().size());
        String userId = server.users().get(0).get("id").getAsString();
        assertEquals(userId, LanravoUserPreferences.instance(game).getUser().getId());
        assertEquals(userId, server.grants().get(0).get("user_id").getAsString());
        // the loading screen took the OTA configuration the preloading had fetched
        assertEquals(1, server.requests("GET", "/v1/ota_version_config").size());

        // Home is built from the intent that loading produced, so it runs with whatever extras
        // loading passed on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        ViewGroup reactContainer = home.findViewById(R.id.react_container);
        assertTrue(reactContainer.getChildAt(0) instanceof ReactRootView);
    }

    /**
     * A Unity host (its player activity no Lanravo activity) names its game at run time, after its
     * activity is created (which already starts the preloading, still without a game); the SDK
     * signs in for it.
     */
    @Test
    public void unityHostsGameIdSetBeforeLaunchIsTheOneSignedInFor() throws Exception {
        // Installs the host manifest values pointing at the test server; removing the game id and
        // activity entries leaves the game id to be set at run time, as the cross-platform flag
        // declares.
        Bundle manifest = SdkTestEnv.installHostGame(sdk.server.url(), UnityGameActivity.class);
        manifest.remove("lanravo_game_id");
        manifest.remove("lanravo_game_activity");
        manifest.putString("lanravo_is_unity", "true");
        UnityGameActivity unityPlayer = Robolectric.buildActivity(UnityGameActivity.class).setup().get();
        // The finally block resets the game id to empty even when an assertion fails, so the value
        // set here does not remain for later tests.
        try {
            Lanravo.setCrossplatformGameId(unityPlayer, "2000");
            Lanravo.launch(unityPlayer);
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                    shadowOf(unityPlayer).getNextStartedActivityForResult().intent).setup().get();
            // Loading must still reach home even though the game id arrived only after the host
            // activity was created.
            assertEquals(HomeActivity.class.getName(), sdk.nextActivity(loading).getComponent().getClassName());

            // Polls for up to 30 seconds until the server has seen a token request.
            SdkTestEnv.runUntil(() -> !sdk.server.requests("POST", "/oauth/token").isEmpty(), Duration.ofSeconds(30));
            String auth = sdk.server.requests("POST", "/oauth/token").get(0).header("authorization");
            // Basic authorization carries base64 of user, colon, password; decoding to 2000
            // followed by a colon shows the run-time game id was sent as the user with an empty
            // password.
            assertEquals("2000:", new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8));
        } finally {
            Lanravo.setCrossplatformGameId(unityPlayer, "");
        }
    }
}

/*
 * Checks that openAuth opens the provider's page in a new-task view intent, with the URL's query
 * replaced by the given parameters, and leaves the promise pending. Redirects arrive through
 * FederatedAuthenticationActivity and settle only a sign-in that is waiting, and only once.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.activity.FederatedAuthenticationActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ReactViewAuthenticationModule: a provider's sign-in page in a custom tab, answered by its redirect. */
@RunWith(RobolectricTestRunner.class)
public class ReactViewAuthenticationModuleTest {
    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.signIn();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private static void redirect(String uri) {
        // Building and setting up the activity with a VIEW intent for the redirect URI delivers it
        // the way the system would after the provider redirects.
        Robolectric.buildActivity(FederatedAuthenticationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    @Test
    public void openAuthOpensTheProvidersPageWithOnlyTheGivenParameters() {
        RecordingPromise promise = new RecordingPromise();
        // The URL's existing "stale=1" query is dropped and only client_id=game is appended, as
        // the expected data string shows.
        bridge.call("ReactViewAuthenticationModule", "openAuth", "https://id.example/authorize?stale=1",
                "lanravo-game://auth", JavaOnlyMap.of("client_id", "game"), promise);

        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://id.example/authorize?client_id=game", tab.getDataString());
        // The intent is recorded on the application, and an activity started from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the page does not answer JS; only a redirect settles the promise.
        assertFalse(promise.settled());
    }

    @Test
    public void redirectWithNoSignInPendingIsIgnoredAndAnsweredSignInsAreNotAnsweredTwice() {
        // This redirect comes before any openAuth, so it must not be held over and used to answer
        // the later promise.
        redirect("lanravo-game://auth?code=stale");

        RecordingPromise promise = new RecordingPromise();
        bridge.call("ReactViewAuthenticationModule", "openAuth", "https://id.example/authorize",
                "lanravo-game://auth", new JavaOnlyMap(), promise);
        redirect("lanravo-game://auth?code=fresh");
        redirect("lanravo-game://auth?code=again");

        // The promise holds "fresh": the stale code was ignored and the "again" redirect did not
        // replace the first answer.
        assertEquals("fresh", ((com.facebook.react.bridge.ReadableMap) promise.value).getString("code"));
    }
}

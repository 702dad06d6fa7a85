/*
 * Drives the user manager module through the bridge harness against its test server. Each call is
 * checked by what the module answers JS, by the stored user and account, or by what the server
 * received. The password and rename tests first sign alice in through another module, so that an
 * account with a credential exists. Setup launches with an event batch size of one and reads the
 * stored user, whose id the tracked event must carry.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonElement;
import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SKZReactUserManager: the signed-in player's identity, credentials and analytics for JS. */
@RunWith(RobolectricTestRunner.class)
public class ReactUserManagerModuleTest {
    private static final String MODULE = "SKZReactUserManager";

    private ReactBridgeHarness bridge;
    private User user;

    @Before
    public void setUp() throws Exception {
        // every tracked event is sent at once
        bridge = ReactBridgeHarness.launch(server -> server.settings().put("analytics.event.ingestion.batch.size", "1"));
        user = LanravoUserPreferences.instance(bridge.activity).getUser();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void userIdOfTheSignedInPlayerGoesToTheCallbackAndThePromise() {
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "getUserId", callback);
        RecordingPromise promise = new RecordingPromise();
        bridge.call(MODULE, "getUserIdentifier", promise);

        // The expected id is the test server's first user, which this test takes to be the player
        // the launch signed in.
        String serverId = bridge.server.users().get(0).get("id").getAsString();
        // Callbacks answer error-first: a null argument 0 means no error, and argument 1 holds the
        // result.
        assertNull(callback.arg(0));
        assertEquals(serverId, callback.arg(1));
        assertEquals(serverId, promise.value);
    }

    /** alice signs in on the sign-in screen JS shows, which stores her account. */
    private void aliceSignsIn() throws Exception {
        bridge.createServerUser("alice", "s3cret");
        RecordingCallback signedIn = new RecordingCallback();
        // Signing in through LanravoModule stores alice's account credential, which getUserPass
        // and updateStoredUsername then read.
        bridge.call("LanravoModule", "loginUserWithUserName", "alice", "s3cret", false, signedIn);
        // Sign-in finishes asynchronously, so the helper waits until the callback has run before
        // any test uses the account.
        ReactBridgeHarness.runUntil(signedIn::invoked);
    }

    @Test
    public void getUserPassGivesThePasswordOfTheAccountThePlayerSignedInWith() throws Exception {
        aliceSignsIn();
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "getUserPass", callback);

        assertNull(callback.arg(0));
        assertEquals("s3cret", callback.arg(1));
    }

    @Test
    public void updateStoredUsernameRenamesThePlayerAndItsStoredAccount() throws Exception {
        aliceSignsIn();
        // No callback is passed, and the asserts follow at once, so the rename is expected to be
        // done when the call returns.
        bridge.call(MODULE, "updateStoredUsername", "alice", "alice2");

        assertEquals("alice2", LanravoUserPreferences.instance(bridge.activity).getUser().getUsername());
        AccountAuthController accounts = AccountAuthController.getInstance(bridge.activity);
        // The credential moves to the new name, and the old name no longer finds one.
        assertEquals("s3cret", accounts.getUserCredential("alice2"));
        assertNull(accounts.getUserCredential("alice"));
    }

    @Test
    public void trackEventForUserSendsTheEventWithItsAttributesToIngestion() {
        // The attribute value is 3.0 because JS numbers reach the bridge as doubles.
        bridge.call(MODULE, "trackEventForUser", "OPENED_STORE", JavaOnlyMap.of("tab", "coins"), JavaOnlyMap.of("items", 3.0));

        // Ingestion happens off the test thread, so this polls the server until an event with the
        // name has arrived.
        ReactBridgeHarness.runUntil(() -> ingested("OPENED_STORE") != null);
        String event = ingested("OPENED_STORE").toString();
        assertTrue(event, event.contains("coins"));
        assertTrue(event, event.contains(user.getId()));
    }

    /** The first event of that name the server's ingestion endpoint received, or null. */
    private JsonElement ingested(String name) {
        for (JsonElement body : bridge.server.events()) {
            // Matching the name in quotes finds it only as a whole JSON string, so
            // "OPENED_STORE_X" would not match "OPENED_STORE".
            if (body.toString().contains("\"" + name + "\"")) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void appsFlyerAnswersWhileNoConversionDataArrived() {
        RecordingCallback received = new RecordingCallback();
        bridge.call(MODULE, "hasReceivedConversionData", received);
        RecordingCallback conversion = new RecordingCallback();
        bridge.call(MODULE, "getAppsflyerConversionData", conversion);

        // With no conversion data yet, the module answers false and a null result rather than
        // leaving the callbacks unanswered.
        assertEquals(false, received.arg(1));
        assertNull(conversion.arg(1));
    }

    @Test
    public void uploadAvatarAnswersJsWhenTheImageCannotBeLoaded() {
        // a host's merged manifest has Picasso's provider (Robolectric installs none)
        Robolectric.setupContentProvider(PicassoProvider.class);
        RecordingCallback uploaded = new RecordingCallback();
        // The image argument is text that the image loader cannot turn into a picture, and loading
        // is asynchronous, hence the wait below.
        bridge.call(MODULE, "uploadAvatar", "jpg", "bm90IGFuIGltYWdl", uploaded);
        ReactBridgeHarness.runUntil(uploaded::invoked);

        // A failed upload still answers with a null error slot and puts the localised failure
        // message in the result slot.
        assertNull(uploaded.arg(0));
        assertEquals(bridge.activity.getString(R.string.skz_unable_to_process_image_message), uploaded.arg(1));
    }
}

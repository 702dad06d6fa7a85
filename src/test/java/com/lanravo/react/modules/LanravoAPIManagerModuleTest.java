/*
 * Checks the API manager bridge module against the harness's local server, which records each
 * token it grants and each request it receives. The tests read the token the module hands to JS,
 * refresh it and inspect the request that did so, and drive the error dialog through its three
 * codes by clicking buttons on the AlertDialog shown. One test moves the module onto a home
 * activity that is then destroyed, to check that no dialog appears once that screen is gone. The
 * last test reads the error codes and OS version that JS sees.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.storage.LanravoPreferences;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.JsonObject;

/** SKZAPIManager: the player's access token, its refresh, and error dialogs for JS's API calls. */
@RunWith(RobolectricTestRunner.class)
public class LanravoAPIManagerModuleTest {
    private static final String MODULE = "SKZAPIManager";

    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private String lastIssuedToken() {
        // The last grant is the most recent token the server issued, so a refresh adds the entry
        // this returns.
        List<JsonObject> grants = bridge.server.grants();
        return grants.get(grants.size() - 1).get("access_token").getAsString();
    }

    @Test
    public void fetchAuthCredentialAnswersTheTokenTheServerIssued() {
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "fetchAuthCredential", callback);

        assertEquals(lastIssuedToken(), callback.arg(0));
    }

    @Test
    public void refreshAuthTokenGetsANewTokenWithTheRefreshToken() {
        // Reads the stored token from before the refresh; the token issued afterwards must differ
        // from it.
        String before = LanravoPreferences.instance(bridge.activity).getGrant().accessToken;
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "refreshAuthToken", callback);
        // The refresh goes to the server asynchronously, so the test waits for the callback before
        // asserting.
        ReactBridgeHarness.runUntil(callback::invoked);

        // Success is signalled by a callback with no arguments.
        assertEquals(0, callback.size());
        assertNotEquals(before, lastIssuedToken());
        assertEquals(lastIssuedToken(), LanravoPreferences.instance(bridge.activity).getGrant().accessToken);
        // The last POST to the token endpoint is the refresh, and its form body must ask for the
        // refresh_token grant.
        String lastTokenRequest = bridge.server.requests("POST", "/oauth/token").get(bridge.server.requests("POST", "/oauth/token").size() - 1).body;
        assertTrue(lastTokenRequest, lastTokenRequest.contains("grant_type=refresh_token"));
    }

    @Test
    public void displayDialogForErrorAnswersWhetherThePlayerWantsToRetry() {
        RecordingCallback silent = new RecordingCallback();
        // Code 0 answers false at once and shows nothing, so no dialog has been shown yet in this
        // test.
        bridge.call(MODULE, "displayDialogForError", "ignored", 0, silent);
        assertEquals(false, silent.arg(0));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        RecordingCallback retry = new RecordingCallback();
        // Code 1 shows the given message as a prompt, and the positive button means retry, which
        // answers true.
        bridge.call(MODULE, "displayDialogForError", "No connection", 1, retry);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, retry.arg(0));

        RecordingCallback major = new RecordingCallback();
        // Code 2 shows a dialog whose positive button is an acknowledgement, and pressing it
        // answers false.
        bridge.call(MODULE, "displayDialogForError", "Broken", 2, major);
        AlertDialog okay = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Okay", okay.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(okay, DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, major.arg(0));
    }

    @Test
    public void errorDialogAfterThePlayerLeftTheHomeScreenIsNotShown() throws Exception {
        // The launched bridge is stopped so that the module can be attached to a separate home
        // activity built from the signed-in session's home intent.
        bridge.stop();
        ReactBridgeHarness signedIn = ReactBridgeHarness.signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signedIn.toHome).setup();
        bridge = ReactBridgeHarness.over(signedIn.server, home.get());
        // the player went back to the game; JS keeps running
        home.pause().stop().destroy();

        // This is the code that showed a dialog in the test above, but with the home activity
        // destroyed no dialog may appear.
        bridge.call(MODULE, "displayDialogForError", "Broken", 2, new RecordingCallback());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicking runs the dialog's listener, and idling the main looper lets anything it posted
        // run before the callback is checked.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void constantsNameTheErrorBehavioursAndTheServersEnvironment() {
        Map<String, Object> constants = bridge.constants(MODULE);

        // The retry behaviour's code is 1, the same code used for the prompt in the dialog test.
        assertEquals(1, ((Map<String, Object>) constants.get("OnError")).get("promptRetry"));
        // the stand-in's host is none of the known environments
        assertEquals(LanravoAPIManagerModule.SKZCustom, constants.get("CurrentEnvironment"));
        assertEquals(Build.VERSION.SDK_INT, constants.get("OSVersion"));
        // Only the expected keys are exported, so there is no Unused entry.
        assertFalse(constants.containsKey("Unused"));
    }
}

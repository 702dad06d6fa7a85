/*
 * Steps through LoadingActivity's start-up decisions under Robolectric, with a new SDK session
 * made in setUp and stopped in tearDown for each test. launchFromTheGame builds the example game,
 * calls Lanravo.launch on it and builds LoadingActivity from the intent the game started for a
 * result. next then waits for whatever LoadingActivity itself starts for a result. The tests
 * answer those intents by feeding results back through the activity's shadow, which lets them walk
 * in order through permission requests, error screens and the welcome screen.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanravo.Lanravo;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.StandInFront;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.util.LanravoConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkSession sdk;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own session; tearDown stops it after every test, whether or not the
        // test passed.
        sdk = SdkSession.newProcess();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * The intent the game started for a result is replayed into a real LoadingActivity, so the
     * loading screen gets the same extras the launch call put together.
     */
    private ActivityController<LoadingActivity> launchFromTheGame() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        return Robolectric.buildActivity(LoadingActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
    }

    /**
     * Polls for up to 60 seconds until LoadingActivity has started something for a result; peek
     * leaves the queue as it is, while the get on the return line removes the intent, so the
     * following call waits for a newer one.
     */
    private static Intent next(ActivityController<LoadingActivity> loading) {
        ShadowActivity shadow = shadowOf(loading.get());
        SdkTestEnv.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, Duration.ofSeconds(60));
        return shadow.getNextStartedActivityForResult().intent;
    }

    /** Each permission is asked once; a refusal is recorded and the loading goes on to home. */
    @Test
    public void refusedPermissionsAreAskedOnceAndLoadingGoesOn() {
        // Both permissions start out not granted, so loading has a reason to ask for each.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<LoadingActivity> loading = launchFromTheGame();

        List<String> asked = new ArrayList<>();
        Intent next = next(loading);
        // The loop answers every permission-request intent with a refusal until something else is
        // started; the size check runs before adding, so a request arriving after two permissions
        // have been collected fails the test, whether they came in one dialog or one each.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            assertTrue("asked again after " + asked, asked.size() < 2);
            asked.addAll(Arrays.asList(SdkTestEnv.answerPermissionDialog(loading, next, false)));
            next = next(loading);
        }

        // The order is part of the check: storage must be asked before notifications.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS), asked);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Only the storage refusal is checked for being recorded in LanravoPreferences.
        assertTrue(LanravoPreferences.instance(app).hasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /** The server down at the first start: Connection Problem; back up, OK retries the loading, which signs a new player in. */
    @Test
    public void retryAfterAConnectionProblemSignsANewPlayerIn() throws Exception {
        // The game is pointed at this front instead of the server directly, so the front's drop
        // calls decide whether the SDK's requests get through.
        StandInFront front = new StandInFront(sdk.server.url()).start();
        try {
            SdkTestEnv.installHostGame(front.url(), ExampleGameActivity.class);
            front.drop(Integer.MAX_VALUE);
            ActivityController<LoadingActivity> loading = launchFromTheGame();
            Intent toError = next(loading);
            // The error screen learns what to show from the AppDisabledMode extra, which holds the
            // enum constant's name.
            assertEquals(LanravoConstants.AppDisabledMode.NO_NETWORK_MODE.name(), toError.getStringExtra("AppDisabledMode"));

            front.drop(0);
            // The error screen's answer arrives as its activity result; with requests passing
            // again, loading must go on to home.
            shadowOf(loading.get()).receiveResult(toError, AppDisabledActivity.ON_BACK_PRESSED_RESULT, new Intent());
            assertEquals(HomeActivity.class.getName(), next(loading).getComponent().getClassName());
            // Exactly one user on the server: the player the retried loading created.
            assertEquals(1, sdk.server.users().size());
            assertTrue(LanravoUserPreferences.instance(app).isLoggedIn());
        } finally {
            // Stopping the front in finally releases it even when an assertion above fails.
            front.stop();
        }
    }

    /** A game activity that is not built on an SDK activity stops the start at the integration error screen. */
    @Test
    public void gameActivityNotBuiltOnTheSdkStopsAtTheIntegrationError() {
        // The host's game activity is a plain AppCompatActivity, which is what this test expects
        // loading to reject.
        SdkTestEnv.installHostGame(sdk.server.url(), AppCompatActivity.class);
        ActivityController<LoadingActivity> loading = launchFromTheGame();

        Intent toError = next(loading);
        assertEquals(AppDisabledActivity.class.getName(), toError.getComponent().getClassName());
        assertEquals(LanravoConstants.AppDisabledMode.INTEGRATION_ERROR.name(), toError.getStringExtra("AppDisabledMode"));
        // Only a fragment of the message is checked, so the wording around it may change.
        assertTrue(toError.getStringExtra("IntegrationErrorMessage").contains("must inherit from LanravoActivity"));
    }

    /**
     * A host whose integration is incomplete (no app icon) gets the welcome screen with the
     * errors; when that screen comes back with FAILED_SSO, loading goes on from where it was.
     */
    @Test
    public void startupErrorsOpenWelcomeAndItsFailedSsoResultResumesLoading() {
        // Resource id 0 means no icon, which makes the host's integration incomplete.
        app.getApplicationInfo().icon = 0;
        ActivityController<LoadingActivity> loading = launchFromTheGame();

        Intent toWelcome = next(loading);
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        // Exactly one startup error is expected, the missing-icon string, passed as a string array
        // list extra.
        assertEquals(Arrays.asList(app.getString(com.lanravo.R.string.skz_integration_missing_app_icon)),
                toWelcome.getStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS));

        // FAILED_SSO returned as the welcome screen's result lets loading carry on; the next
        // screen it is expected to start is the welcome screen again.
        shadowOf(loading.get()).receiveResult(toWelcome, WelcomeActivity.FAILED_SSO, new Intent());
        assertEquals(WelcomeActivity.class.getName(), next(loading).getComponent().getClassName());
    }
}

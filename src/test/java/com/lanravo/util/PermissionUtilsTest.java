/*
 * Drives runtime permission requests through a signed-in home screen: each test calls a bridge
 * module method as JS would, answers whatever the home activity started, and checks what the
 * waiting promise or callback received. setUp signs in and builds HomeActivity from the harness's
 * home intent before any bridge call, and tearDown stops the bridge. A refusal is stored in
 * LanravoPreferences, which changes the second request's path from the system dialog to an
 * app-settings prompt. The notification case lowers SDK_INT for one call and restores it
 * afterwards.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkTestEnv;
import com.squareup.picasso.PicassoProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runtime permission prompts asked for by the home screen's JS: the system dialog's answer comes
 * back through the SDK's screen (LanravoInternalActivity) to the request waiting for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private ReactBridgeHarness bridge;
    /**
     * Kept as the controller, not the activity, because SdkTestEnv needs it to deliver the
     * dialog's result back into the running screen.
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        // Signing in first gives the harness the toHome intent that the home screen below is built
        // from.
        bridge = ReactBridgeHarness.signIn();
        // Picasso's provider, which a host's merged manifest starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setup() takes the activity through create to resume, so it can start the permission
        // dialog for result when JS asks.
        home = Robolectric.buildActivity(HomeActivity.class, bridge.toHome).setup();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /** JS asks for the location; the system dialog it opens is answered. */
    private ReactBridgeHarness.RecordingPromise askForLocation() {
        // Returned before any answer exists, so the caller can answer the dialog first and then
        // read resolved, value or rejectThrowable.
        ReactBridgeHarness.RecordingPromise promise = new ReactBridgeHarness.RecordingPromise();
        bridge.call("SKZReactVersusManager", "startLocationManager",
                JavaOnlyMap.of("title", "Where are you?", "message", "Cash games need your location."), promise);
        return promise;
    }

    private Intent systemDialog() {
        // Consumes the next activity started for result; if nothing was started the call returns
        // null and reading intent fails.
        Intent request = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request;
    }

    @Test
    public void allowedPromptReachesTheWaitingRequest() {
        ReactBridgeHarness.RecordingPromise promise = askForLocation();

        // Delivers "allowed" through the home controller and returns the permissions the dialog
        // asked for.
        String[] asked = SdkTestEnv.answerPermissionDialog(home, systemDialog(), true);

        // Both location permissions are asked for together, fine first and coarse second.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked));
        assertTrue(promise.resolved);
        assertEquals(true, promise.value);
    }

    /** A refusal is remembered; the next ask offers the app's settings page instead of the dialog. */
    @Test
    public void refusedPromptIsRememberedAndTheNextAskOffersTheSettings() {
        ReactBridgeHarness.RecordingPromise refused = askForLocation();
        // The refusal rejects the promise instead of resolving it with false.
        SdkTestEnv.answerPermissionDialog(home, systemDialog(), false);
        assertEquals("Location Permission Denied", refused.rejectThrowable.getMessage());
        // The denial is stored under the coarse permission, and that stored flag is what sends the
        // next ask to the settings prompt.
        assertTrue(LanravoPreferences.instance(RuntimeEnvironment.getApplication())
                .hasDeniedPermission(Manifest.permission.ACCESS_COARSE_LOCATION));

        // This promise is not checked; the test follows the settings path that the stored denial
        // opens.
        askForLocation();
        GeneralAlertDialog prompt = HomeScreens.shown(home.get(), GeneralAlertDialog.class);
        // Tapping OK on the prompt is what opens the settings page below.
        HomeScreens.tap(prompt.getDialog().findViewById(R.id.skz_error_button_ok));

        Intent settings = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package through a package: URI.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
    }

    /**
     * Below Android 13 there is no notification permission to show a dialog for: JS asking for it
     * is told whether the app's notifications are on.
     */
    @Test
    public void notificationPermissionAskedBelowAndroid13IsAnsweredWithTheNotificationSetting() {
        // The permission is denied, so a true answer cannot come from the permission being
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReactBridgeHarness.RecordingCallback answer = new ReactBridgeHarness.RecordingCallback();
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, one level below Android 13, where the notification permission first
        // exists.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            bridge.call("LanravoModule", "requestPermission", Manifest.permission.POST_NOTIFICATIONS, null, answer);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(true, answer.arg(0));
    }
}

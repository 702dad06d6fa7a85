package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Logging out, as home's JS asks for it (gotoDestination "Logout"). */
@RunWith(RobolectricTestRunner.class)
public class LanravoActionManagerTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        FirebaseApp.getInstance().delete();
        bridge.stop();
    }

    @Test
    public void logOutTellsJsForgetsThePlayerAndRelaunches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        firebaseIntegrated();
        bridge = ReactBridgeHarness.launch();
        String loggedOutId = LanravoUserPreferences.instance(app).getUser().getId();
        // Robolectric keeps every start in one process-wide list: start from an empty one
        shadowOf(app).clearNextStartedActivities();
        bridge.call("LanravoModule", "gotoDestination", "Logout", null, null);

        assertFalse(bridge.events("UserHasChanged").isEmpty());
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        Intent relaunch = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(RelaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        // the grant is dropped: the relaunched SDK no longer counts the player as signed in
        assertFalse(LanravoUserPreferences.instance(app).isLoggedIn());
        // nor is the user kept (a sign-in to another account would archive it)
        assertNull(LanravoUserPreferences.instance(app).getUser());

        relaunchSignsANewPlayerIn(relaunch, loggedOutId);
    }

    /** A returning player who logs out as soon as home opens: the relaunch signs a new player in. */
    @Test
    public void returningPlayerLoggingOutAsHomeOpensGetsANewPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        firebaseIntegrated();
        // the player made at the first start is stored; the game is started again in a new process
        StandInServer server = SdkSession.launch().server;
        SdkSession again = SdkSession.newProcess(server).startGame();
        bridge = ReactBridgeHarness.over(server, Robolectric.buildActivity(HomeActivity.class, again.toHome).setup().get());
        String loggedOutId = LanravoUserPreferences.instance(app).getUser().getId();
        shadowOf(app).clearNextStartedActivities();
        bridge.call("LanravoModule", "gotoDestination", "Logout", null, null);

        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        relaunchSignsANewPlayerIn(shadowOf(bridge.activity).getNextStartedActivity(), loggedOutId);
    }

    /** The relaunch (RelaunchActivity, then the loading screen) signs a player other than this one in before home. */
    private static void relaunchSignsANewPlayerIn(Intent relaunch, String loggedOutId) {
        Application app = RuntimeEnvironment.getApplication();
        RelaunchActivity relaunched = Robolectric.buildActivity(RelaunchActivity.class, relaunch).setup().get();
        Intent toLoading = shadowOf(relaunched).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup().get();
        ReactBridgeHarness.runUntil(() -> shadowOf(loading).peekNextStartedActivityForResult() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(loading).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(LanravoUserPreferences.instance(app).isLoggedIn());
        assertNotEquals(loggedOutId, LanravoUserPreferences.instance(app).getUser().getId());
    }

    /**
     * A host with Firebase integrated: its merged manifest lists the Firebase component registrars
     * on ComponentDiscoveryService, and FirebaseInitProvider starts the default app from the
     * google-services values.
     */
    private static void firebaseIntegrated() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.packageName = app.getPackageName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[]{"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1000:android:0000000000000000").setApiKey("test-api-key")
                .setProjectId("example-game").setGcmSenderId("1000").build());
    }
}

package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        firebaseIntegrated();
        bridge = ReactBridgeHarness.launch();
        // Robolectric keeps every start in one process-wide list: start from an empty one
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bridge.call("LanravoModule", "gotoDestination", "Logout", null, null);

        assertFalse(bridge.events("UserHasChanged").isEmpty());
        ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);
        assertEquals(RelaunchActivity.class.getName(),
                shadowOf(bridge.activity).getNextStartedActivity().getComponent().getClassName());
        // the grant is dropped: the relaunched SDK no longer counts the player as signed in
        assertFalse(LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).isLoggedIn());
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

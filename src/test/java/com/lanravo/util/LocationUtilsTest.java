package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.ReactBridgeHarness;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.StandInServer;

/**
 * The device location: JS forces an update, the location provider answers, and the location is
 * sent with the SDK's requests. An Amazon phone, where the SDK uses the LocationManager provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private ReactBridgeHarness bridge;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        bridge = ReactBridgeHarness.launch();
        // the player allowed the location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void forcedUpdateSendsThePlayersLocationWithItsRequests() {
        ReactBridgeHarness.RecordingCallback found = new ReactBridgeHarness.RecordingCallback();
        bridge.call("LanravoModule", "resetLocationManager", found);

        // the phone's location providers report a fix
        ReactBridgeHarness.runUntil(() -> {
            for (String p : locationManager.getAllProviders()) {
                Location fix = new Location(p);
                fix.setLatitude(37.4219983);
                fix.setLongitude(-122.084);
                fix.setTime(1700000000000L);
                shadowOf(locationManager).simulateLocation(fix);
            }
            return found.invoked();
        });
        assertEquals(true, found.arg(0));

        // the next request the SDK makes carries it
        LanravoApplicationDelegate.getApiClient().user().getUser();
        List<StandInServer.RecordedRequest> requests = bridge.server.requests("GET", "/v1/user");
        assertEquals("37.421998,-122.084000,2023-11-14T22:13:20Z",
                requests.get(requests.size() - 1).header("X-Lanravo-Location"));
    }

    /** With location off the update fails, and JS is told no location was found. */
    @Test
    public void forcedUpdateWithLocationOffAnswersThatNoneWasFound() {
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        ReactBridgeHarness.RecordingCallback found = new ReactBridgeHarness.RecordingCallback();
        bridge.call("LanravoModule", "resetLocationManager", found);

        ReactBridgeHarness.runUntil(found::invoked);
        assertEquals(false, found.arg(0));
    }
}

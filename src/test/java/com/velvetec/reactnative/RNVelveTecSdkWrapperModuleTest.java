package com.velvetec.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.react.ReactBridgeHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNVelveTecSdkWrapperModuleTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void geolocationRequestResolvesAndDeliversTheDevicesLocation() throws Exception {
        // the home screen's bridge, with the module its package registered
        bridge = ReactBridgeHarness.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ReadableMap request = JavaOnlyMap.of("license", "test-license", "userId", "player-1", "reason", "LOGIN");
        ReactBridgeHarness.RecordingPromise promise = new ReactBridgeHarness.RecordingPromise();
        bridge.call("RNVelveTecSdkWrapperModule", "requestGeolocation", request, promise);
        ReactBridgeHarness.runUntil(() -> promise.settled() && !bridge.events("onGeolocationAvailable").isEmpty());

        assertTrue(promise.resolved);
        assertEquals("Request GeoLocation successfully", promise.value);
        JSONObject location = new JSONObject(((ReadableMap) bridge.events("onGeolocationAvailable").get(0).data).getString("data"));
        assertEquals(40.7128, location.getDouble("latitude"), 1e-9);
        assertEquals(-74.006, location.getDouble("longitude"), 1e-9);
        assertEquals("player-1", location.getString("userId"));
        assertEquals("LOGIN", location.getString("reason"));
    }
}

package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.react.ReactBridgeHarness;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Device identity and facts, as the home screen's JS asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private ReactBridgeHarness bridge;

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * A phone without Play services (no advertising id) is known by the id the SDK keeps for it:
     * JS gets the same id the SDK's requests carry, with the phone's facts (on Wi-Fi, GPS off,
     * network location on, not rooted).
     */
    @Test
    public void jsGetsTheDeviceTheServerKnows() throws Exception {
        bridge = ReactBridgeHarness.launch();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ReactBridgeHarness.RecordingCallback info = new ReactBridgeHarness.RecordingCallback();
        bridge.call("LanravoModule", "fetchDynamicDeviceInfo", info);

        ReadableMap device = (ReadableMap) info.args.getMap(0);
        List<StandInServer.RecordedRequest> requests = bridge.server.requests();
        assertEquals(requests.get(requests.size() - 1).header("X-Lanravo-Device-Id"), device.getString("id"));
        assertTrue(device.getBoolean("wifi"));
        assertFalse(device.getBoolean("gps"));
        assertTrue(device.getBoolean("network_location"));
        assertFalse(device.getBoolean("rooted"));
    }
}

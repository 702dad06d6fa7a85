/*
 * Static helpers that report device state by asking Android system services on each call: whether
 * the network or GPS location provider is enabled, whether the active connection is Wi-Fi, and
 * whether the device is rooted. The device ID comes from the DeviceUtils held by
 * LanravoApplicationDelegate, and root status from RootUtil. The location-services and
 * mock-location flags are fixed constants, not live readings.
 */
package com.lanravo.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.security.RootUtil;

import java.util.List;

public class DeviceDirector {

    /**
     * getLocationServices and getMockLocation return these constants unchanged, so they never
     * reflect the device's real settings.
     */
    public static final boolean location_services = true;
    public static final boolean mock_location = false;


    public static String getDeviceID(Context context) {
        return LanravoApplicationDelegate.getDeviceUtils().getDeviceId(context);
    }

    public static boolean getNetLocation(Context context) {
        boolean flag = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getProviders(true) lists only enabled providers, so finding the network provider here
        // means it is switched on; an empty list leaves the result false.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                flag = true;
            }
        }
        return flag;
    }

    public static boolean getGPS(Context context) {
        boolean flag = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Same scan as getNetLocation, but matching the GPS provider.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                flag = true;
            }
        }
        return flag;

    }
    public static boolean getLocationServices(){
        return location_services;
    }
    public static boolean getMockLocation() {
        return mock_location;
    }

    public static boolean getWiFi(Context context) {
        boolean flag = false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();

        // No active network gives null and so false; a connected mobile network also gives false,
        // since only TYPE_WIFI counts.
        if (networkinfo != null && networkinfo.isConnected() && networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
            flag = true;
        }
        return flag;
    }

    public static boolean getRooted(Context context) {
        return RootUtil.isDeviceRooted(context);
    }
}

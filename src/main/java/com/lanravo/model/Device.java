/*
 * Gathers device and connection facts for the match server and for JS. getDevice fills a Device
 * from DeviceDirector, and Gson serializes the @Expose fields as the JSON body.
 * getNetworkConnectionState asks ConnectivityManager about the active network. The nested Builder
 * fills a private Device of its own field by field. Its create copies each field into a React
 * Native WritableMap under the constant keys, so a Builder hands out a map, never a Device object.
 */
package com.lanravo.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.annotations.Expose;
import com.lanravo.util.DeviceDirector;

import java.util.Locale;

/**
 * Device facts sent with a match join or rematch accept, and handed to JS as a map. The JS map
 * uses the same keys as the JSON body.
 */
public class Device {

    /**
     * Keys of the map built by Builder.create.
     */
    private static final String ID = "id";
    private static final String WIFI = "wifi";
    private static final String ROOTED = "rooted";
    private static final String GPS = "gps";
    private static final String NETWORK_LOCATION = "network_location";
    private static final String LOCATION_SERVICES = "location_services";
    private static final String MOCK_LOCATION = "mock_location";

    @Expose
    private String id;
    @Expose
    private boolean wifi;
    @Expose
    private boolean rooted;
    @Expose
    private boolean gps;
    @Expose
    private boolean networkLocation;
    @Expose
    private boolean locationServices;
    @Expose
    private boolean mockLocation;

    /**
     * Every value is read from DeviceDirector at the time of the call.
     */
    public static Device getDevice(Context context) {
        Device device = new Device();
        // Nothing is cached: two calls can return different values if, say, Wi-Fi drops in
        // between. The last two reads take no context.
        device.id = DeviceDirector.getDeviceID(context);
        device.wifi = DeviceDirector.getWiFi(context);
        device.rooted = DeviceDirector.getRooted(context);
        device.gps = DeviceDirector.getGPS(context);
        device.networkLocation = DeviceDirector.getNetLocation(context);
        device.locationServices = DeviceDirector.getLocationServices();
        device.mockLocation = DeviceDirector.getMockLocation();
        return device;
    }

    /**
     * True when some network is connected, whatever its type.
     */
    public static boolean getNetworkConnectionState(Context context) {
        // With no default network getActiveNetworkInfo returns null, which reads as false here; a
        // network still connecting also reads false because isConnected is checked.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatted text the same on every device locale; all seven fields
        // appear, the id included.
        return String.format(Locale.US, "Device: id: %s, wifi: %b, rooted: %b, gps: %b, network location: %b" +
                        ", location services: %b, mock location: %b",
                id, wifi, rooted, gps, networkLocation, locationServices, mockLocation);
    }

    /**
     * Starts from a Device whose booleans are false and whose id is null, so a setter that is
     * never called leaves that default in the map.
     */
    public static class Builder {
        /**
         * Each Builder owns one Device and its setters change it in place; calling create twice
         * gives two maps with the same values unless a setter ran in between.
         */
        private final Device device = new Device();

        public Builder setID(String id) {
            device.id = id;
            return this;
        }

        public Builder setWiFi(boolean wifi) {
            device.wifi = wifi;
            return this;
        }

        public Builder setRooted(boolean rooted) {
            device.rooted = rooted;
            return this;
        }

        public Builder setGPS(boolean gps) {
            device.gps = gps;
            return this;
        }

        public Builder setNetworkLocation(boolean networkLocation) {
            device.networkLocation = networkLocation;
            return this;
        }

        public Builder setLocationServices(boolean locationServices) {
            device.locationServices = locationServices;
            return this;
        }

        public Builder setMockLocation(boolean mockLocation) {
            device.mockLocation = mockLocation;
            return this;
        }

        /**
         * Builds the map handed to a JS callback.
         */
        public WritableMap create() {
            // A new map is made on each call; the id goes in as a string and is null if setID was
            // never called.
            WritableMap map = Arguments.createMap();
            map.putString(ID, device.id);
            map.putBoolean(WIFI, device.wifi);
            map.putBoolean(ROOTED, device.rooted);
            map.putBoolean(GPS, device.gps);
            map.putBoolean(NETWORK_LOCATION, device.networkLocation);
            map.putBoolean(LOCATION_SERVICES, device.locationServices);
            map.putBoolean(MOCK_LOCATION, device.mockLocation);
            return map;
        }
    }
}

// Stand-in for com.velvetec.client.VelveTecClientBluetoothListener (the VelveTec geolocation compliance client SDK),
// written for this build: told that Bluetooth (used for indoor location) is off or not permitted.
package com.velvetec.client;

public interface VelveTecClientBluetoothListener {
    void onBluetoothDisable(String message);
    void onBluetoothPermissionNotGranted(String message);
}

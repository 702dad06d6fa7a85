// Stand-in for com.velvetec.client.VelveTecClientListener (the VelveTec geolocation compliance client SDK),
// written for this build: the results of a geolocation request.
package com.velvetec.client;

public interface VelveTecClientListener {
    void onGeolocationAvailable(String locationData);
    void onGeolocationFailed(Error error, String message);
}

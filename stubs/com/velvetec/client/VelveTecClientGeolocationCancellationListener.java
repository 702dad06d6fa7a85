// Stand-in for com.velvetec.client.VelveTecClientGeolocationCancellationListener (the VelveTec geolocation compliance client SDK),
// written for this build: the outcome of cancelCurrentGeolocation.
package com.velvetec.client;

public interface VelveTecClientGeolocationCancellationListener {
    void onGeolocationCancellationFinished(boolean geolocationCancelled, String description);
}

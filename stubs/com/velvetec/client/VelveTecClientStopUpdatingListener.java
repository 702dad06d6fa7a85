// Stand-in for com.velvetec.client.VelveTecClientStopUpdatingListener (the VelveTec geolocation compliance client SDK),
// written for this build: told that continuous updating stopped, and why.
package com.velvetec.client;

public interface VelveTecClientStopUpdatingListener {
    void onStopUpdating(Error error, String message);
}

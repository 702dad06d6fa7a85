// Stand-in for com.velvetec.client.VelveTecClientIpChangeListener (the VelveTec geolocation compliance client SDK),
// written for this build: the results of the my-IP service (failure: code, message, time in ms).
package com.velvetec.client;

public interface VelveTecClientIpChangeListener {
    void onMyIpSuccess(String myIp);
    void onMyIpFailure(int errorCode, String errorMessage, long timestamp);
}

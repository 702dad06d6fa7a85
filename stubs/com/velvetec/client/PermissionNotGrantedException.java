// Stand-in for com.velvetec.client.PermissionNotGrantedException (the VelveTec geolocation compliance client SDK),
// written for this build: VelveTecClient.getInstance throws it while the app holds no location permission.
package com.velvetec.client;

public class PermissionNotGrantedException extends Exception {

    public PermissionNotGrantedException(String message) {
        super(message);
    }
}

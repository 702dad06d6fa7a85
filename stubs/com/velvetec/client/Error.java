// Stand-in for com.velvetec.client.Error (the VelveTec geolocation compliance client SDK), written for this build:
// the errors the stand-in client reports (NONE and UNEXPECTED are the ones the SDK names), each with a code, a
// message and whether trying again may help.
package com.velvetec.client;

public enum Error {
    NONE(0, false, "No error"),
    UNEXPECTED(1, true, "Unexpected error"),
    GEOLOCATION_IN_PROGRESS(2, true, "A geolocation is already in progress"),
    LOCATION_PERMISSION_NOT_GRANTED(3, false, "The location permission is not granted"),
    LOCATION_SERVICES_DISABLED(4, true, "Location services are disabled"),
    LOCATION_NOT_AVAILABLE(5, true, "The device has no location fix"),
    NETWORK_NOT_AVAILABLE(6, true, "The device has no network connection");

    private final int mCode;
    private final boolean mNeedRetry;
    private final String mMessage;

    Error(int code, boolean needRetry, String message) {
        mCode = code;
        mNeedRetry = needRetry;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isNeedRetry() {
        return mNeedRetry;
    }

    public String getMessage() {
        return mMessage;
    }
}

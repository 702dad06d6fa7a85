// Stand-in for com.velvetec.client.CancelReason (the VelveTec geolocation compliance client SDK), written for this
// build: the reason to cancel a geolocation, as the code the caller gives.
package com.velvetec.client;

public final class CancelReason {
    private final String mCode;

    private CancelReason(String code) {
        mCode = code;
    }

    public static CancelReason fromCode(String code) {
        return code == null ? null : new CancelReason(code);
    }

    @Override
    public String toString() {
        return mCode;
    }
}

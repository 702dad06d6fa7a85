// Stand-in for com.velvetec.client.ReasonCode (the VelveTec geolocation compliance client SDK), written for this
// build: the reason of a geolocation request, as the code the caller gives.
package com.velvetec.client;

public final class ReasonCode {
    private final String mCode;

    private ReasonCode(String code) {
        mCode = code;
    }

    public static ReasonCode fromCode(String code) {
        return code == null ? null : new ReasonCode(code);
    }

    public String getCode() {
        return mCode;
    }
}

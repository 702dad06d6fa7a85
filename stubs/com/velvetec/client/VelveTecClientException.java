// Stand-in for com.velvetec.client.VelveTecClientException (the VelveTec geolocation compliance client SDK),
// written for this build: a client call that failed, with its Error.
package com.velvetec.client;

public class VelveTecClientException extends Exception {
    private final Error mCode;

    public VelveTecClientException(Error code) {
        super(code.getMessage());
        mCode = code;
    }

    public Error getCode() {
        return mCode;
    }
}

// Stand-in for com.velvetec.client.IVelveTecClient (the VelveTec geolocation compliance client SDK), written for
// this build: only its nested type, the kinds of location service the device can have switched off.
package com.velvetec.client;

public interface IVelveTecClient {

    enum LocationServiceType {
        LOCATION
    }
}
